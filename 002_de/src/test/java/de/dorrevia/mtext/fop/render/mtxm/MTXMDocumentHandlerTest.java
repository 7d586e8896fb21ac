/*
 * Drives the MTXM handler through four pages (portrait, landscape, landscape, portrait) and
 * compares the section lines written to a byte stream.
 */
package de.dorrevia.mtext.fop.render.mtxm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Each page of MTXM output starts a section; a page turned against the one before it switches the
 * section's orientation.
 */
class MTXMDocumentHandlerTest {

    @Test
    void orientationSwitchesOnlyWhenThePageTurns() throws Exception {
        MTXMDocumentHandler handler = new MTXMDocumentHandler();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The generator is set on the handler directly, so the lines startPage writes land in this
        // stream.
        handler.gen = new MTXMGenerator(out);
        Dimension portrait = new Dimension((int) handler.getPageWidth(), (int) handler.getPageHeight());
        // The landscape size swaps the handler's own portrait width and height, so only the
        // orientation differs between the pages.
        Dimension landscape = new Dimension(portrait.height, portrait.width);

        handler.startPage(0, "1", "A4", portrait);
        handler.startPage(1, "2", "A4", landscape);
        handler.startPage(2, "3", "A4", landscape);
        handler.startPage(3, "4", "A4", portrait);

        assertEquals(".SECTION breakBefore=page\n"
                + ".SECTION landscape=true\n"
                + ".SECTION breakBefore=page\n"
                + ".SECTION breakBefore=page\n"
                + ".SECTION landscape=false\n", out.toString(StandardCharsets.UTF_8.name()));
    }
}
