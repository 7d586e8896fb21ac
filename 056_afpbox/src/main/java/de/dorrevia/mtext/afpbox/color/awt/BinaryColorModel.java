package de.dorrevia.mtext.afpbox.color.awt;

import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Single bit color model implementation of Java's {@link ColorModel}. This implementation is not
 * designed to be secure against inappropriate access or faulty implementation: Relevant operations
 * for this color model are pixel value 0 and 1 but not 2 or above...
 * 
 */
public final class BinaryColorModel extends ColorModel {

    /**
     * The color that the pixel value 1 represents.
     */
    public final Color mColor;
    /**
     * Resulting ARGB colors for pixel value 0 (transparent) and pixel value 1 (opaque color).
     */
    private final int[] mRGBs;
    /**
     * Components values for each pixel value (source image) including alpha.
     */
    private final int[][] mUnnormalizedComponents;

    /**
     * Constructor (1 bit per pixel, pixel value 0 for transparent, pixel value 1 for given color).
     * 
     * @param color Desired color for component value 1.
     */
    public BinaryColorModel(Color color) {

        // Pixels are 1 bit, while components are the color's components plus alpha, 8 bits each.
        // For example, sRGB gives {8, 8, 8, 8}.
        super( 1, // one bit per pixel
                makeBits( color ),
                color.getColorSpace(),
                true, // alpha
                false, // not alpha premultiplied
                Transparency.BITMASK,
                DataBuffer.TYPE_BYTE );
        mColor = color;
        int numComponents = getNumComponents();
        int numColorComponents = getNumColorComponents();
        ColorSpace colorSpace = getColorSpace();

        mRGBs = new int[2];
        float[][] normalizedComponents = new float[2][];
        mUnnormalizedComponents = new int[2][numComponents];
        // Clone the color's components and add two constant alpha values for the two different
        // colors for pixel values 0 and 1. Then convert the resulting color components to RGB
        // values:
        float[] colorComponents = mColor.getColorComponents( null );
        // Both pixel values share the color's components. Only the appended alpha slot differs: 0
        // for pixel 0 and 1 for pixel 1.
        normalizedComponents[0] = Arrays.copyOf( colorComponents, numComponents );
        normalizedComponents[0][numColorComponents] = 0f;
        normalizedComponents[1] = Arrays.copyOf( colorComponents, numComponents );
        normalizedComponents[1][numColorComponents] = 1f;
        for( int pixel = 0; pixel < 2; pixel++ ) {
            // Convert normalized float components for the two colors and their
            // alpha values to unnormalized integer values:
            for( int i = 0; i < numComponents; i++ ) {
                // Scales to 0..255, so the alpha becomes 0 for pixel 0 and 255 for pixel 1.
                mUnnormalizedComponents[pixel][i] = Math.round( normalizedComponents[pixel][i] * 255 );
            }
            // Convert color components to RGB:
            float[] rgb = colorSpace.toRGB( Arrays.copyOf( normalizedComponents[pixel], numColorComponents ) );
            // No alpha correction (color space opaque):
            int r = Math.max( 0, Math.min( 255, Math.round( rgb[0] * 255 ) ) );
            int g = Math.max( 0, Math.min( 255, Math.round( rgb[1] * 255 ) ) );
            int b = Math.max( 0, Math.min( 255, Math.round( rgb[2] * 255 ) ) );
            int a = mUnnormalizedComponents[pixel][numColorComponents];
            // Packs ARGB. For opaque sRGB red, pixel 1 gives 0xFFFF0000 and pixel 0 gives
            // 0x00FF0000.
            mRGBs[pixel] = (a << 24) | (r << 16) | (g << 8) | b;
        }
    }

    private static int[] makeBits(Color color) {

        int numComponents = color.getColorSpace().getNumComponents() + 1;
        int[] result = new int[numComponents];
        Arrays.fill( result, 8 );
        return result;
    }

    @Override
    public int getRed(int pixel) {

        // Only the lowest bit of the pixel is used, so any pixel value maps to entry 0 or 1.
        return (mRGBs[pixel & 1] >>> 16) & 0xff;
    }

    @Override
    public int getGreen(int pixel) {

        return (mRGBs[pixel & 1] >>> 8) & 0xff;
    }

    @Override
    public int getBlue(int pixel) {

        return mRGBs[pixel & 1] & 0xff;
    }

    @Override
    public int getAlpha(int pixel) {

        return (mRGBs[pixel & 1] >>> 24) & 0xff;
    }

    @Override
    public int getRGB(int pixel) {

        return mRGBs[pixel & 1];
    }

    @Override
    public int getRGB(Object inData) {

        // Only the first byte of the data element is read.
        return getRGB( ByteArrayUtil.getByte( (byte[])inData, 0 ) );
    }

    /**
     * The color channels are converted but do not affect the result. Only alpha picks the pixel:
     * alpha 0x80 or above gives 1, below gives 0.
     */
    @Override
    public Object getDataElements(int rgb, Object pixel) {

        // No alpha correction.
        float[] rgbFloats = new float[] { 
            (rgb >>> 16 & 0xff) / 255f,
            (rgb >>> 8 & 0xff) / 255f,
            (rgb & 0xff) / 255f };
        int numComponents = getNumComponents();
        int numColorComponents = getNumColorComponents();
        float[] normalizedColorComponents = this.getColorSpace().fromRGB( rgbFloats );
        float[] normalizedComponents = Arrays.copyOf( normalizedColorComponents, numComponents );
        float alpha = (rgb >>> 24 & 0xff) / 255f;
        normalizedComponents[numColorComponents] = alpha;

        return getDataElements( normalizedComponents, 0, pixel );
    }

    @Override
    public int[] getComponents(int pixel, int[] components, int offset) {

        int numComponents = getNumComponents();
        if( components == null ) {
            // A new array is sized offset + numComponents so the copy fits at the offset.
            components = new int[offset + numComponents];
        }
        System.arraycopy( mUnnormalizedComponents[pixel & 1], 0, components, offset, numComponents );
        return components;
    }

    @Override
    public int[] getComponents(Object pixel, int[] components, int offset) {

        // A signed byte such as -1 still resolves to pixel 1 through the & 1 in the called method.
        int pixelInt = ((byte[])pixel)[0];
        return getComponents( pixelInt, components, offset );
    }

    @Override
    public int getDataElement(int[] components, int offset) {

        // The color components are ignored; only the alpha value decides between pixel 0 and 1.
        int alphaIndex = getNumColorComponents();
        // alpha follows the color components (i.e. opacity, not transparency, so 255 means fully
        // opaque); its most significant bit gives the pixel value:
        return (components[offset + alphaIndex] >>> 7) & 0x01;
    }

    @Override
    public Object getDataElements(int[] components, int offset, Object obj) {

        if( obj == null ) {
            obj = new byte[1];
        }
        ((byte[])obj)[0] = (byte)getDataElement( components, offset );
        return obj;
    }

    @Override
    public WritableRaster createCompatibleWritableRaster(int w, int h) {

        return Raster.createWritableRaster( createCompatibleSampleModel( w, h ), null );
    }

    @Override
    public boolean isCompatibleRaster(Raster raster) {

        return isCompatibleSampleModel( raster.getSampleModel() );
    }

    @Override
    public SampleModel createCompatibleSampleModel(int w, int h) {

        // create a sample model with one data element per pixel
        // where the data element is 1 bit.
        SampleModel sm = new MultiPixelPackedSampleModel( DataBuffer.TYPE_BYTE, w, h, 1 );
        return sm;
    }

    @Override
    public boolean isCompatibleSampleModel(SampleModel sm) {

        // Any component or packed model fits as long as it has a single band and byte transfer
        // type.
        if( ((sm instanceof ComponentSampleModel) || (sm instanceof MultiPixelPackedSampleModel))
            && ((sm.getTransferType() == transferType) && (sm.getNumBands() == 1)) ) {
            return true;
        } else {
            return false;
        }
    }
}
