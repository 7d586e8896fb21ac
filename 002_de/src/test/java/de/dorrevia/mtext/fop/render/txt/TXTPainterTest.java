/*
 * Drives the text handler and painter directly, draws three texts at chosen positions and compares
 * the written characters.
 */
package de.dorrevia.mtext.fop.render.txt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;

import javax.xml.transform.stream.StreamResult;

import org.apache.fop.apps.FopFactory;
import org.apache.fop.render.intermediate.IFContext;
import org.junit.jupiter.api.Test;

/**
 * Texts that share a visual line are written on one output line.
 */
class TXTPainterTest {

    @Test
    void textsOnOneLineWithGapStayOnOneLine() throws Exception {
        TXTDocumentHandler handler = new TXTDocumentHandler();
        handler.setContext(new IFContext(FopFactory.newInstance().newFOUserAgent()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        handler.setResult(new StreamResult(out));
        handler.startDocument();

        TXTPainter painter = new TXTPainter(handler, null);
        // The first two texts share y 0 and differ only in x, so they join on one line with a
        // space between them; the third has another y and starts a new line.
        painter.drawText(0, 0, 0, 0, (int[]) null, "Name:");
        painter.drawText(100000, 0, 0, 0, (int[]) null, "Miller");
        painter.drawText(0, 20000, 0, 0, (int[]) null, "Berlin");
        // Buffered lines reach the stream only on flush.
        painter.flush();

        assertEquals("Name: Miller\nBerlin\n", out.toString("UTF-8"));
    }
}
