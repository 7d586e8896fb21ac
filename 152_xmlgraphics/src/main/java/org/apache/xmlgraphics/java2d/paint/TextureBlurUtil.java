/*
 * Blurs a BufferedImage with a separable box filter. Each row is read into normalized float
 * components, averaged over a window blurWidth pixels wide, and written into a new raster with one
 * byte per component; then each column of that raster is blurred the same way. readRect and
 * writeRect move pixels between the raster and interleaved component arrays through the color
 * model, while blurLine only does the averaging. Indices wrap at line ends, so the image is
 * treated as a repeating tile.
 */
package org.apache.xmlgraphics.java2d.paint;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;

class TextureBlurUtil {

    private TextureBlurUtil() {

    }

    public static BufferedImage calculateBlurredTexture(BufferedImage src, double blurWidth) {
        // A width of zero or less returns the source image itself rather than a copy.
        if(blurWidth <= 0) {
            return src;
        }

        int width = src.getWidth(), height = src.getHeight();

        WritableRaster srcRaster = src.getRaster();
        ColorModel srcColorModel = src.getColorModel();

        ColorSpace colorSpace = srcColorModel.getColorSpace();
        // The result keeps the source color space and alpha settings, but stores every component
        // as a byte.
        ColorModel dstColorModel = new ComponentColorModel(colorSpace, srcColorModel.hasAlpha(),
                srcColorModel.isAlphaPremultiplied(), srcColorModel.getTransparency(), DataBuffer.TYPE_BYTE);

        WritableRaster dstRaster = dstColorModel.createCompatibleWritableRaster(width, height);

        // These element objects serve as scratch buffers. readRect and writeRect pass them back to
        // the raster and color model, so pixels can be copied without creating a new object each
        // time.
        Object tmpSrcDataElements = srcRaster.getDataElements(0, 0, null);
        Object tmpDstDataElements = dstRaster.getDataElements(0, 0, null);

        int numComponents = srcColorModel.getNumComponents();

        // Apply the convolution in horizontal direction
        float srcComponentsH[] = new float[width * numComponents];
        float dstComponentsH[] = new float[width * numComponents];
        for (int y = 0; y < height; y++) {
            readRect(srcColorModel, srcRaster, 0, y, width, 1, srcComponentsH, tmpSrcDataElements);
            blurLine(srcComponentsH, dstComponentsH, numComponents, blurWidth);
            writeRect(dstColorModel, dstRaster, 0, y, width, 1, dstComponentsH, tmpDstDataElements);
        }

        // Apply the convolution in vertical direction
        float srcComponentsV[] = new float[height * numComponents];
        float dstComponentsV[] = new float[height * numComponents];
        for (int x = 0; x < width; x++) {
            // The vertical pass reads and writes the same raster. This works because a whole
            // column is copied into srcComponentsV before any of it is written back.
            readRect(dstColorModel, dstRaster, x, 0, 1, height, srcComponentsV, tmpDstDataElements);
            blurLine(srcComponentsV, dstComponentsV, numComponents, blurWidth);
            writeRect(dstColorModel, dstRaster, x, 0, 1, height, dstComponentsV, tmpDstDataElements);
        }

        return new BufferedImage(dstColorModel, dstRaster, dstColorModel.isAlphaPremultiplied(), null);
    }

    private static float[] readRect(ColorModel colorModel, WritableRaster raster, int x, int y, int w, int h,
            float[] outComponents, Object tmpDataElements) {

        int numComponents = colorModel.getNumComponents();

        int offset = 0;
        for (int yi = 0; yi < h; yi++) {
            for (int xi = 0; xi < w; xi++) {
                tmpDataElements = raster.getDataElements(x + xi, y + yi, tmpDataElements);
                colorModel.getNormalizedComponents(tmpDataElements, outComponents, offset);
                offset += numComponents;
            }
        }

        return outComponents;
    }

    private static void blurLine(float[] srcComponents, float[] dstComponents, int numComponents, double blurWidth) {
        int len = srcComponents.length;
        int inc = numComponents;

        // Example: a blurWidth of 3 gives blurWidthInt 1 and blurWidthFrac 0.5. Pixels item-1 to
        // item+1 then count fully, and pixels item-2 and item+2 count by half. The multiplier is
        // 1/(1+2+1) = 0.25, so the weights sum to 1.
        int blurWidthInt = (int) Math.floor(blurWidth / 2);
        float blurWidthFrac = (float) (blurWidth / 2 - blurWidthInt);

        float multiplier = 1.0f / (1 + 2 * blurWidthInt + 2 * blurWidthFrac);
        // Number of array entries between a component and the same component in the first pixel
        // outside the full window.
        int fracInc = (blurWidthInt + 1) * inc;
        // Multiple of len large enough to keep all indices below non-negative
        int startOffset = len * (fracInc / len + 1);

        for (int item = 0; item < len; item++) {
            float center = 0;
            for (int offset = -blurWidthInt; offset < blurWidthInt + 1; offset++) {
                // Stepping by whole pixels (inc entries) means a component is averaged only with
                // the same component of neighbouring pixels. The modulo wraps indices past either
                // end of the line.
                center += srcComponents[(startOffset + item + offset * inc) % len];
            }

            // Fractional contribution of the two outermost neighbours
            center += blurWidthFrac * (srcComponents[(startOffset + item - fracInc) % len]
                    + srcComponents[(startOffset + item + fracInc) % len]);

            dstComponents[item] = multiplier * center;
        }
    }

    private static void writeRect(ColorModel colorModel, WritableRaster raster, int x, int y, int w, int h,
            float[] components, Object tmpDataElements) {

        int numComponents = colorModel.getNumComponents();

        int offset = 0;
        for (int yi = 0; yi < h; yi++) {
            for (int xi = 0; xi < w; xi++) {
                // The color model turns the normalized components back into pixel data in the
                // raster's format.
                tmpDataElements = colorModel.getDataElements(components, offset, tmpDataElements);
                raster.setDataElements(x + xi, y + yi, tmpDataElements);
                offset += numComponents;
            }
        }
    }

}
