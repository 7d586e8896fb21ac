/*
 * Checks ImageUtil on 3 x 2 images with one set pixel: extracting a channel as gray, reading a
 * pixel's colour with alpha and its HTML form, converting 16-bit gray to sRGB and the colour
 * standing for a channel.
 */
package de.dorrevia.imagedebugger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** The channel and colour rules behind the image inspector's channel view and colour inspection. */
class ImageUtilTest {

    /**
     * Every pixel but (1, 1) stays 0, transparent black, so tests can also look at an untouched
     * pixel.
     */
    private static BufferedImage argb(int pixel) {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(1, 1, pixel);
        return image;
    }

    @Test
    void aChannelIsExtractedAsGrayIncludingAlpha() {
        // As ARGB, 0x80FF4000 is alpha 128, red 255, green 64 and blue 0, which gives the values
        // expected for indices 0, 1, 2 and 3.
        BufferedImage image = argb(0x80FF4000);

        assertEquals(255, ImageUtil.extractChannel(image, 0).getRaster().getSample(1, 1, 0));
        assertEquals(64, ImageUtil.extractChannel(image, 1).getRaster().getSample(1, 1, 0));
        assertEquals(0, ImageUtil.extractChannel(image, 2).getRaster().getSample(1, 1, 0));
        // index 3 is alpha: 0x80 / 255 * 255 truncates to 128
        assertEquals(128, ImageUtil.extractChannel(image, 3).getRaster().getSample(1, 1, 0));
    }

    @Test
    void theInspectedColorKeepsItsAlphaAndIsNullOutsideTheImage() {
        BufferedImage image = argb(0x80FF4000);

        Color color = ImageUtil.getPixelColor(image, 1, 1);
        assertEquals(0x80, color.getAlpha());
        assertEquals("#FF4000", ImageUtil.colorToHTML(color));
        // x = 3 is one past the width of 3 and y = -1 lies above the image; both give null rather
        // than an exception.
        assertNull(ImageUtil.getPixelColor(image, 3, 0));
        assertNull(ImageUtil.getPixelColor(image, 0, -1));
    }

    @Test
    void aSixteenBitGrayImageIsConvertedToRGB() {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_USHORT_GRAY);
        image.getRaster().setSample(1, 1, 0, 65535);

        BufferedImage rgb = ImageUtil.convertColorSpaceTosRGB(image);

        // 65535, the 16-bit maximum, becomes white and the untouched sample 0 stays black; the
        // alpha byte is masked off before comparing.
        assertEquals(0xFFFFFF, rgb.getRGB(1, 1) & 0xFFFFFF);
        assertEquals(0x000000, rgb.getRGB(0, 0) & 0xFFFFFF);
    }

    @Test
    void eachChannelIsRepresentedByItsPureColor() {
        BufferedImage image = argb(0);

        assertEquals(Color.GREEN, ImageUtil.getChannelRepresentativeColor(image, 1));
        assertEquals(Color.GRAY, ImageUtil.getChannelRepresentativeColor(image, 3));
    }
}
