package de.dorrevia.mtext.tonic.docx.docx2tonic;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.tonic.migration.utils.OutputStreamFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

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
            paragraph.getCTP().addNewPPr().addNewWidowControl();
            paragraph.createRun().setText("Dear customer");
            document.write(out);
        }
        Path project = Files.createDirectory(dir.resolve("demo"));

        new ConverterDocxToTonic(docx, "letter.template", new DocxOutputResources("demo", "letter",
                new OutputStreamFactory.Directory(project.toFile())), ConverterDocxToTonic.FLAGS_DEFAULT).run();

        String output;
        try (Stream<Path> files = Files.walk(project)) {
            output = files.filter(Files::isRegularFile).map(file -> {
                try {
                    return Files.readString(file);
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }).collect(Collectors.joining("\n"));
        }
        assertTrue(output.contains("<Widows>2</Widows>") && output.contains("<Orphans>2</Orphans>"), output);
    }
}
