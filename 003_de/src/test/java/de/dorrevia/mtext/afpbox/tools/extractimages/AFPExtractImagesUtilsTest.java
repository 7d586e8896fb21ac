/*
 * Checks that AFPExtractImagesUtils.workaroundImageIOWriteProblems converts a CMYK image to sRGB
 * and returns an image already in RGB unchanged. A minimal CMYK ColorSpace is built in the test,
 * so no ICC profile is needed for the CMYK image.
 */
package de.dorrevia.mtext.afpbox.tools.extractimages;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;

import org.junit.jupiter.api.Test;

class AFPExtractImagesUtilsTest
{
    /** A plain CMYK color space: RGB is the inverse of CMY darkened by K. */
    private static final class CMYKColorSpace extends ColorSpace
    {
        CMYKColorSpace()
        {
            super(ColorSpace.TYPE_CMYK, 4);
        }

        @Override
        public float[] toRGB(float[] v)
        {
            // Each channel is the inverse of its ink scaled by the inverse of black, so {1, 0, 0,
            // 0} gives {0, 1, 1} (cyan) and all zeros give white.
            return new float[] {(1 - v[0]) * (1 - v[3]), (1 - v[1]) * (1 - v[3]), (1 - v[2]) * (1 - v[3])};
        }

        @Override
        public float[] fromRGB(float[] rgb)
        {
            // Black is always 0, so a round trip through RGB keeps only the CMY part.
            return new float[] {1 - rgb[0], 1 - rgb[1], 1 - rgb[2], 0};
        }

        @Override
        public float[] toCIEXYZ(float[] v)
        {
            // XYZ conversion goes through RGB and the platform's sRGB space, both directions.
            return ColorSpace.getInstance(ColorSpace.CS_sRGB).toCIEXYZ(toRGB(v));
        }

        @Override
        public float[] fromCIEXYZ(float[] xyz)
        {
            return fromRGB(ColorSpace.getInstance(ColorSpace.CS_sRGB).fromCIEXYZ(xyz));
        }
    }

    @Test
    void cmykImagesAreConvertedToSRGBAndSRGBImagesKept()
    {
        ComponentColorModel cmyk = new ComponentColorModel(new CMYKColorSpace(), false, false, Transparency.OPAQUE,
            DataBuffer.TYPE_BYTE);
        // A freshly created compatible raster is zero-filled, so every pixel is white in this
        // color space.
        BufferedImage cmykImage = new BufferedImage(cmyk, cmyk.createCompatibleWritableRaster(2, 2), false, null);
        BufferedImage rgbImage = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);

        assertTrue(AFPExtractImagesUtils.workaroundImageIOWriteProblems(cmykImage).getColorModel().getColorSpace()
            .isCS_sRGB());
        // assertSame requires the very same instance back, not an equal copy.
        assertSame(rgbImage, AFPExtractImagesUtils.workaroundImageIOWriteProblems(rgbImage));
    }
}
