/*
 * Describes pixels of eight byte components, in two groups of four, so that one raster can carry
 * two colors per pixel. Rasters it creates or accepts use a pixel-interleaved
 * ComponentSampleModel. Its packed-pixel color getters throw, so callers must read samples from
 * the raster instead. The nested color space converts only toward RGB.
 */
package de.dorrevia.mtext.pclbox.paint.mergecontrol;

import java.awt.color.ColorSpace;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * This color model is used as 'color model' for combining paints merging only texture and source image.
 */
public class PCLCombiningColorModel extends ComponentColorModel {
    public PCLCombiningColorModel() {
        // There is no alpha and no premultiplication, and with TYPE_BYTE each component the color
        // space declares takes one byte.
        super(new CombinedColorSpace(), false, false, OPAQUE, DataBuffer.TYPE_BYTE);
    }

    @Override
    public int getRed(int pixel) {
        // An int pixel holds at most four of the eight byte components, so no channel can be
        // derived from it.
        throw new IllegalArgumentException();
    }

    @Override
    public int getGreen(int pixel) {
        throw new IllegalArgumentException();
    }

    @Override
    public int getBlue(int pixel) {
        throw new IllegalArgumentException();
    }

    @Override
    public int getAlpha(int pixel) {
        throw new IllegalArgumentException();
    }

    @Override
    public WritableRaster createCompatibleWritableRaster(int w, int h) {
        return Raster.createWritableRaster(createCompatibleSampleModel(w, h), null);
    }

    @Override
    public boolean isCompatibleRaster(Raster raster) {
        // Only the sample model is checked; the raster's size and location do not matter.
        return isCompatibleSampleModel(raster.getSampleModel());
    }

    @Override
    public SampleModel createCompatibleSampleModel(int w, int h) {
        int numComponents = getNumComponents();
        int[] bandOffsets = new int[numComponents];
        for (int i = 0; i < numComponents; ++i) {
            bandOffsets[i] = i;
        }

        // The layout is pixel-interleaved: for w = 10 and eight components the scanline stride is
        // 80, and band i of pixel x sits at 8x + i.
        return new ComponentSampleModel(transferType, w, h, numComponents, w * numComponents, bandOffsets);
    }

    @Override
    public boolean isCompatibleSampleModel(SampleModel sm) {
        // Data type and band offsets are not checked, so any ComponentSampleModel with eight bands
        // passes.
        if (sm instanceof ComponentSampleModel && sm.getNumBands() == getNumComponents()) {
            return true;
        } else {
            return false;
        }
    }

    public static class CombinedColorSpace extends ColorSpace {
        private static final long serialVersionUID = 1L;

        private CombinedColorSpace() {
            super(ColorSpace.TYPE_8CLR, 2 * 4);
        }

        @Override
        public float[] toRGB(float[] colorvalue) {
            // Returns the first four components unchanged, which is four values rather than three;
            // the input needs at least four elements and the rest are ignored.
            return new float[]{
                    colorvalue[0],
                    colorvalue[1],
                    colorvalue[2],
                    colorvalue[3],
            };
        }

        @Override
        public float[] fromRGB(float[] rgbvalue) {
            throw new IllegalStateException();
        }

        @Override
        public float[] toCIEXYZ(float[] colorvalue) {
            throw new IllegalStateException();
        }

        @Override
        public float[] fromCIEXYZ(float[] colorvalue) {
            throw new IllegalStateException();
        }
    }
}
