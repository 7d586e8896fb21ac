package de.dorrevia.mtext.swtcomponents.colorpicker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ColorPickerColorTest {

    /** The picker's "Default" choice, copied with a new alpha as the transparency spinner does. */
    @Test
    void aCopyOfTheDefaultColorKeepsItsTypeAndTakesTheNewAlpha() {
        ColorPickerColor defaultColor = new ColorPickerColor(255, 255, 255, 255);
        defaultColor.setReturnType(ColorPickerColor.ReturnType.DEFAULT);
        ColorPickerColor copy = new ColorPickerColor(defaultColor, 128);
        assertEquals(ColorPickerColor.ReturnType.DEFAULT, copy.getReturnType());
        assertEquals("255,255,255,128", copy.toString());
    }

    /** A saturation above 1 is taken as 1, so full red at full brightness stays pure red. */
    @Test
    void anHsbValueAboveOneGivesTheRgbOfTheClampedValue() {
        ColorPickerColor color = new ColorPickerColor(0f, 2f, 1f);
        assertArrayEquals(new float[] { 0f, 1f, 1f, 0f }, color.getHsb());
        assertArrayEquals(new int[] { 255, 0, 0 }, color.getRgb());
    }
}
