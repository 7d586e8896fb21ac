/*
 * Checks that clone copies the escape options and script set on an AlternateValueFormat, and that
 * the copy equals the original.
 */
package de.dorrevia.mtext.format.datamapping;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AlternateValueFormatTest {

    @Test
    void cloneKeepsEscapeOptionsAndScript() {
        TextValueFormat text = new TextValueFormat("", "");
        AlternateValueFormat format = new AlternateValueFormat(text, text, new TextValueFormat("<", ">"));
        // Escape options and the default-options flag are set together, so the copy has to carry
        // the explicit value 3.
        format.setEscapeOptions(3);
        format.setUseDefaultEscapeOptions(false);
        format.setScript("value");

        AbstractValueFormat copy = format.clone();

        assertEquals(3, copy.getEscapeOptions());
        assertEquals("value", copy.getScript());
        assertEquals(format, copy);
    }
}
