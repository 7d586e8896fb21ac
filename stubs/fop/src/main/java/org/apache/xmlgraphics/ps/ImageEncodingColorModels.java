package org.apache.xmlgraphics.ps;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;

/*
 * A type of the modified XML Graphics Commons build that this program was made with (stubs/fop,
 * README "Stand-ins"): the color model in which an ImageEncodingHelper (152_xmlgraphics) writes an
 * image, made from its encoding descriptor, for the renderers that describe the written data.
 */
public final class ImageEncodingColorModels {

    private ImageEncodingColorModels() {
    }

    /**
     * @param helper the helper that encodes the image
     * @return the color model of the data that the helper's encode() writes
     */
    public static ColorModel getEncodedColorModel(ImageEncodingHelper helper) {
        ImageEncodingHelper.ImageEncodingDescriptor d = helper.getDescriptor();
        if ((d.mIsIndexed || d.mIsBinary) && d.mPalette != null) {
            int size = d.mPalette.length;
            byte[] r = new byte[size];
            byte[] g = new byte[size];
            byte[] b = new byte[size];
            for (int i = 0; i < size; i++) {
                Color c = d.mPalette[i];
                r[i] = (byte) c.getRed();
                g[i] = (byte) c.getGreen();
                b[i] = (byte) c.getBlue();
            }
            return new IndexColorModel(d.mBitsPerPixel, size, r, g, b, d.mTransparentColorIndex);
        }
        ColorSpace cs = d.mColorSpace;
        int[] bits = new int[d.mNumComponents];
        java.util.Arrays.fill(bits, d.mBitsPerComponent);
        return new ComponentColorModel(cs, bits, false, false, ColorModel.OPAQUE,
                d.mBitsPerComponent > 8 ? DataBuffer.TYPE_USHORT : DataBuffer.TYPE_BYTE);
    }
}
