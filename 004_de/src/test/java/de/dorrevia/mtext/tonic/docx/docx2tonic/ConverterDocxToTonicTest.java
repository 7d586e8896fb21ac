/*
 * Builds small .docx files in a temporary folder with Apache POI, runs ConverterDocxToTonic with
 * FLAGS_DEFAULT into a fresh project folder, and checks what it writes as plain text. One test
 * turns on widow control for a paragraph and expects widow and orphan counts of 2 in the output.
 * The other replaces a picture's embedded image with an external relationship and expects the
 * template to carry that address as a uri attribute.
 */
package de.dorrevia.mtext.tonic.docx.docx2tonic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.tonic.migration.utils.OutputStreamFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.poi.xwpf.usermodel.Document;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFPicture;
import org.apache.poi.xwpf.usermodel.XWPFRelation;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openxmlformats.schemas.drawingml.x2006.main.CTBlip;

/**
 * A .docx written with POI is converted into a Tonic template and its resources.
 */
class ConverterDocxToTonicTest {

    @Test
    void widowControlKeepsTwoLinesTogether(@TempDir Path dir) throws Exception {
        File docx = dir.resolve("letter.docx").toFile();
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = new FileOutputStream(docx)) {
            document.createStyles().setSpellingLanguage("en-US");
            XWPFParagraph paragraph = document.createParagraph();
            // An empty widowControl element in the paragraph properties means the setting is on,
            // since an OOXML on/off element without a value counts as true.
            paragraph.getCTP().addNewPPr().addNewWidowControl();
            paragraph.createRun().setText("Dear customer");
            document.write(out);
        }
        // The project folder must exist before conversion, because OutputStreamFactory.Directory
        // writes the template and its resources below it.
        Path project = Files.createDirectory(dir.resolve("demo"));

        new ConverterDocxToTonic(docx, "letter.template", new DocxOutputResources("demo", "letter",
                new OutputStreamFactory.Directory(project.toFile())), ConverterDocxToTonic.FLAGS_DEFAULT).run();

        String output;
        // Files.walk has to be closed, hence try-with-resources. Every regular file is read and
        // joined, so the check does not depend on which output file holds the paragraph settings.
        try (Stream<Path> files = Files.walk(project)) {
            output = files.filter(Files::isRegularFile).map(file -> {
                try {
                    return Files.readString(file);
                } catch (java.io.IOException e) {
                    // Files.readString throws the checked IOException, which the lambda passed to
                    // map cannot throw, so it is wrapped and rethrown unchecked.
                    throw new java.io.UncheckedIOException(e);
                }
            }).collect(Collectors.joining("\n"));
        }
        assertTrue(output.contains("<Widows>2</Widows>") && output.contains("<Orphans>2</Orphans>"), output);
    }

    @Test
    void linkedPictureKeepsItsAddress(@TempDir Path dir) throws Exception {
        File docx = dir.resolve("letter.docx").toFile();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 1×1 RGB image, written as PNG, gives POI real image bytes for addPicture.
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), "png", png);
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = new FileOutputStream(docx)) {
            document.createStyles().setSpellingLanguage("en-US");
            XWPFPicture picture = document.createParagraph().createRun().addPicture(
                    new ByteArrayInputStream(png.toByteArray()), Document.PICTURE_TYPE_PNG, "logo.png", 12700, 12700);
            CTBlip blip = picture.getCTPicture().getBlipFill().getBlip();
            // Removing the embed reference leaves the blip pointing only at the external
            // relationship added next, so the converter has to take the link instead of image
            // bytes.
            blip.unsetEmbed();
            blip.setLink(document.getPackagePart().addExternalRelationship(
                    "http://example.com/logo.png", XWPFRelation.IMAGES.getRelation()).getId());
            document.write(out);
        }
        Path project = Files.createDirectory(dir.resolve("demo"));

        new ConverterDocxToTonic(docx, "letter.template", new DocxOutputResources("demo", "letter",
                new OutputStreamFactory.Directory(project.toFile())), ConverterDocxToTonic.FLAGS_DEFAULT).run();

        // The template is read under the name passed to the converter, at the top level of the
        // project folder.
        String template = Files.readString(project.resolve("letter.template"));
        assertTrue(template.contains("uri=\"http://example.com/logo.png\""), template);
    }
}
