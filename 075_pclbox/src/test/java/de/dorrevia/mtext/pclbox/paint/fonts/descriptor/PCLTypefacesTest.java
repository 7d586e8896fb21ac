package de.dorrevia.mtext.pclbox.paint.fonts.descriptor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The PCL viewer's fonts view names each font's typeface: its name from the typeface list, and the
 * vendor that the bits above the typeface base give.
 */
class PCLTypefacesTest {

    @Test
    void namesTheTypefaceAndItsVendor() {
        assertEquals("3 (Courier)", PCLTypefaces.toString(3));
        assertEquals("4101 (Times from AGFA)", PCLTypefaces.toString(0x1005));
    }
}
