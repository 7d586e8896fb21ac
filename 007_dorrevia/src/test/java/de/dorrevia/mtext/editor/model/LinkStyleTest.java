/*
 * Round-trips a LinkStyle with a null first argument through toMTextString and parse. It checks
 * that the color survives when no underline flag is written.
 */
package de.dorrevia.mtext.editor.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.editor.device.Color;

import org.junit.jupiter.api.Test;

/**
 * Reading link styles back from their written form.
 */
class LinkStyleTest {

    @Test
    void colorWithoutUnderlineFlagIsReadBack() {
        String written = new LinkStyle(null, Color.WINDOW).toMTextString();

        LinkStyle read = (LinkStyle) LinkStyle.parse(written);

        assertEquals(Color.WINDOW, read.getColor());
    }
}
