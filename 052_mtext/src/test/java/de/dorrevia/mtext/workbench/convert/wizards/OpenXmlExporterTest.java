/*
 * Builds an M/TEXT document container in memory from two-paragraph source with Content, and
 * converts it with OpenXmlExporter.convert into a byte stream. It then opens the result with
 * Apache POI and checks that the extracted text holds both paragraphs. The class setup and
 * teardown set and restore the global context property that points to a temporary ini with logging
 * off.
 */
package de.dorrevia.mtext.workbench.convert.wizards;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.docstore.content.Content;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.xwpf.extractor.XWPFWordExtractor;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The OpenXML export writes an M/TEXT document as a Word document, as the export wizard
 * does for a selected document.
 */
class OpenXmlExporterTest {

    /**
     * The property's earlier value, or null when it was unset, used by clear.
     */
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
    void documentBecomesWordDocument() throws Exception {
        // A document container (.mtxz) as the workspace keeps it: the source zipped as main content.
        String source = ".BASE Demo\n.PAR\nDear customer\n.PAR\nSecond paragraph\n";
        // getCompressedDataBytes yields the compressed container bytes that the exporter reads in
        // place of a workspace file.
        byte[] container = new Content(source.getBytes(StandardCharsets.UTF_8)).getCompressedDataBytes();

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        // The .mtxz file name is passed along with the container stream, and the Word document is
        // written into result.
        new OpenXmlExporter().convert("letter.mtxz", new ByteArrayInputStream(container), result);

        // Both POI objects are closed by try-with-resources, the extractor first; a result that
        // isn't a readable Word document fails here.
        try (XWPFDocument exported = new XWPFDocument(new ByteArrayInputStream(result.toByteArray()));
                XWPFWordExtractor extractor = new XWPFWordExtractor(exported)) {
            String text = extractor.getText();
            assertTrue(text.contains("Dear customer"), text);
            assertTrue(text.contains("Second paragraph"), text);
        }
    }
}
