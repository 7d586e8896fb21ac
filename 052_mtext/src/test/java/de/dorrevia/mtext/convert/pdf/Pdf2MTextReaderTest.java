/*
 * Builds a one-page A4 PDF in memory with PDFBox, holding bold Helvetica text, a line and a filled
 * rectangle. It reads that PDF back with Pdf2MTextReader and checks the mtext command text of the
 * single model returned. The class setup puts a temporary ini with logging off into the global
 * context property, and the teardown restores the value it had before.
 */
package de.dorrevia.mtext.convert.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PDF import turns a PDF page into mtext command text: a PDF made here with PDFBox is
 * read as the import wizard's operation reads it.
 */
class Pdf2MTextReaderTest {

    /**
     * The property's earlier value, or null when it was unset; clear decides from this whether to
     * remove the property or restore it.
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
    void pageBecomesSectionWithTextAndShapes() throws Exception {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        PDDocument document = new PDDocument();
        try {
            // PDFBox's A4 media box is given in PDF points; the paper size expected below is in
            // mpt.
            PDPage page = new PDPage(PDPage.PAGE_SIZE_A4);
            document.addPage(page);
            PDPageContentStream content = new PDPageContentStream(document, page);
            content.beginText();
            content.setFont(PDType1Font.HELVETICA_BOLD, 12);
            // The text starts 100 points from the left and 700 points up from the bottom edge of
            // the page.
            content.moveTextPositionByAmount(100, 700);
            content.drawString("Hello PDF");
            content.endText();
            content.drawLine(100, 650, 300, 650);
            content.fillRect(100, 600, 50, 20);
            // The content stream is closed before save so its drawing operators are part of the
            // page that gets written.
            content.close();
            document.save(pdf);
        } finally {
            // Closing in finally releases the PDFBox document even when drawing or saving throws.
            document.close();
        }

        ByteArrayInputOutputStream[] models = new Pdf2MTextReader().read(new ByteArrayInputStream(pdf.toByteArray()),
            true, null, null);

        // The PDF has one page, and exactly one model buffer is expected for it.
        assertEquals(1, models.length);
        String text = new String(models[0].toByteArray(), StandardCharsets.UTF_8);
        // The section command must come first and carry the page size: 595000mpt by 841000mpt for
        // this A4 page.
        assertTrue(text.startsWith(".SECTION PaperSize=(595000mpt,841000mpt)"), text);
        assertTrue(text.contains(".GRF .FTN "), text);
        // The drawn string must come out as a TXL graphic command, with the text wrapped in <F>
        // and <N>.
        assertTrue(text.contains(".GRF .TXL <F>Hello PDF<N>"), text);
        assertTrue(text.contains(".GRF .SLN "), text);
        assertTrue(text.contains(".GRF .SDA "), text);
        // After the graphic commands, the text must end with one .IMAGE command that refers to
        // MGRAF with absolute anchors on both axes.
        assertTrue(text.trim().endsWith(".IMAGE Url=MGRAF anchorX=ABSOLUTE anchorY=ABSOLUTE"), text);
    }
}
