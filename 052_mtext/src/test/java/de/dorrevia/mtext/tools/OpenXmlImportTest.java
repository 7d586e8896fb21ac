package de.dorrevia.mtext.tools;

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
 * OpenXmlImport (P5) turns a Word document into M/TEXT source, run as its main method is.
 */
class OpenXmlImportTest {

    @TempDir
    File dir;

    private static String previousContext;

    @BeforeAll
    static void context(@TempDir File contextDir) throws Exception {
        File ini = new File(contextDir, "kwcontext.ini");
        Files.writeString(ini.toPath(), "[Logging]\nLevel = OFF\n");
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
            XWPFRun run = document.createParagraph().createRun();
            run.setText("Hello ");
            XWPFRun bold = document.createParagraph().createRun();
            bold.setBold(true);
            bold.setText("Second paragraph");
            document.write(out);
        }
        File mtx = new File(dir, "letter.mtx");

        OpenXmlImport.main(new String[] { "-o", "overwrite", docx.getPath(), mtx.getPath() });

        String text = Files.readString(mtx.toPath(), StandardCharsets.UTF_8);
        assertTrue(text.contains("Hello"), text);
        assertTrue(text.contains("Second paragraph"), text);
    }
}
