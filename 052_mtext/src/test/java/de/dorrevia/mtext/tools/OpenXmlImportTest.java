/*
 * Runs OpenXmlImport.main with command-line arguments (options, an input Word file and an output
 * path) and checks the file it writes. The Word inputs are built with Apache POI in a fresh
 * directory for each test. One test imports the same picture document into both a .mtx and a .mtxz
 * output, and another passes a missing input, which must end without an exception and without an
 * output file. The class setup and teardown set and restore the global context property that
 * points to a temporary ini with logging off.
 */
package de.dorrevia.mtext.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OpenXmlImport turns a Word document into M/TEXT source, run as its main method is.
 */
class OpenXmlImportTest {

    /**
     * JUnit injects a new directory for each test; the input, the output and any picture written
     * beside it all go here.
     */
    @TempDir
    File dir;

    /**
     * The property's earlier value, or null when it was unset, used by clear.
     */
    private static String previousContext;

    @BeforeAll
    static void context(@TempDir File contextDir) throws Exception {
        File ini = new File(contextDir, "kwcontext.ini");
        Files.writeString(ini.toPath(), "[Logging]\nLevel = OFF\n");
        // setProperty returns the value it replaced, which is kept for clear.
        previousContext = System.setProperty("dorrevia.env.globalcontext", ini.toString());
    }

    @AfterAll
    static void clear() {
        if (previousContext == null) {
            System.clearProperty("dorrevia.env.globalcontext");
        } else {
            System.setProperty("dorrevia.env.globalcontext", previousContext);
        }
    }

    @Test
    void wordDocumentBecomesMTextSource() throws Exception {
        File docx = new File(dir, "letter.docx");
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = new FileOutputStream(docx)) {
            // Two paragraphs with one run each, the second one bold; only the presence of both
            // texts is checked.
            XWPFRun run = document.createParagraph().createRun();
            run.setText("Hello ");
            XWPFRun bold = document.createParagraph().createRun();
            bold.setBold(true);
            bold.setText("Second paragraph");
            document.write(out);
        }
        File mtx = new File(dir, "letter.mtx");

        // Called exactly as from a command line, with "-o overwrite" before the input and output
        // paths; the result is checked by reading the output file.
        OpenXmlImport.main(new String[] { "-o", "overwrite", docx.getPath(), mtx.getPath() });

        String text = Files.readString(mtx.toPath(), StandardCharsets.UTF_8);
        assertTrue(text.contains("Hello"), text);
        assertTrue(text.contains("Second paragraph"), text);
    }

    @Test
    void pictureGoesBesideTheMtxAndIntoTheMtxz() throws Exception {
        // A 4 by 4 RGB image, all black because nothing is drawn, is enough content to embed.
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        File docx = new File(dir, "picture.docx");
        try (XWPFDocument document = new XWPFDocument(); OutputStream out = new FileOutputStream(docx)) {
            // The picture is 381000 by 381000 EMU. At 12700 EMU per point, that is 30 by 30
            // points.
            document.createParagraph().createRun().addPicture(new java.io.ByteArrayInputStream(png.toByteArray()),
                XWPFDocument.PICTURE_TYPE_PNG, "dot.png", 381000, 381000);
            document.write(out);
        }
        File mtx = new File(dir, "picture.mtx");
        File mtxz = new File(dir, "picture.mtxz");

        // The same Word file is imported twice: once to plain .mtx source and once to a .mtxz
        // file.
        OpenXmlImport.main(new String[] { "-o", "overwrite", docx.getPath(), mtx.getPath() });
        OpenXmlImport.main(new String[] { "-o", "overwrite", docx.getPath(), mtxz.getPath() });

        String text = Files.readString(mtx.toPath(), StandardCharsets.UTF_8);
        // The .mtx source refers to the extracted picture by the name image1.png.
        assertTrue(text.contains("image1.png"), text);
        // Placed at the top of its line with what follows below it, not over it.
        assertTrue(text.matches("(?s).*\\.IMAGE [^\\n]*AnchorY=RELATIVE_TOP [^\\n]*Wrap=BETWEEN.*"), text);
        // Every path under the directory is searched for the picture, so the exact folder it lands
        // in isn't fixed by the test; try-with-resources closes the walk's stream.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
            assertTrue(files.anyMatch(f -> f.toString().endsWith("image1.png")));
        }
        // ISO-8859-1 maps every byte to one character, so the binary .mtxz can be searched for the
        // ASCII name without any decoding error.
        assertTrue(new String(Files.readAllBytes(mtxz.toPath()), StandardCharsets.ISO_8859_1).contains("image1.png"));
    }

    @Test
    void missingInputIsReportedNotThrown() {
        File out = new File(dir, "out");

        // There is no "-o" option here, and the input doesn't exist; main must still return
        // normally.
        OpenXmlImport.main(new String[] { new File(dir, "missing").getPath(), out.getPath() });

        assertFalse(out.exists());
    }
}
