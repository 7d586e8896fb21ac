/*
 * Checks that SWTImageUtil.downSample, applied with factor 2 to a 2x2 image with an 8-bit,
 * two-entry palette, gives a result whose pixel shows the source colour.
 */
package de.dorrevia.mtext.workbench.common.swt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;

/**
 * Downsampling an image with an indexed palette keeps its colours.
 */
class SWTImageUtilTest {

    @Test
    void downSamplesIndexedImageKeepingItsColours() {
        ImageData src = new ImageData(2, 2, 8, new PaletteData(new RGB(255, 0, 0), new RGB(0, 0, 255)));
        // Both calls write index 1, which is blue in the palette, so any source pixel the result
        // is built from is blue.
        src.setPixels(0, 0, 4, new byte[] { 1, 1, 1, 1 }, 0);
        src.setPixels(0, 1, 2, new byte[] { 1, 1 }, 0);

        ImageData dst = SWTImageUtil.downSample(src, 2);

        assertEquals(new RGB(0, 0, 255), dst.palette.getRGB(dst.getPixel(0, 0)));
    }
}
