package de.dorrevia.mtext.pclbox.paint.hpgl.paint;

import de.dorrevia.mtext.pclbox.paint.color.PCLPalette;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Definition of a raster pattern texture to be used as a fill pattern in a filling operation.
 * Usually abbreviated with "RF" in HPGL.<br>
 * The texture is a rectangular and infinitely repetitive region.
 * @see HPGLRasterFillPaint
 */
public final class HPGLRasterFill {
    /**
     * Flag (OR-able) making white pattern pixels transparent.
     */
    public final static int FLAG_TRANSPARENT = 1;

    /**
     * Flag (OR-able) using the color of the current pen for the set pixels of a binary pattern.
     */
    public final static int FLAG_USE_CURRENT_PEN = 2;

    /**
     * The raster fill index given by the user.
     */
    public final int mRasterFillIndex;

    /**
     * The pattern texture dimension width along columns [pixels @ 300 dpi].
     */
    public final int mWidth;

    /**
     * The pattern texture dimension height along rows [pixels @ 300 dpi].
     */
    public final int mHeight;

    /**
     * The pattern pen number texture as an array of integer values, row by row. Missing values
     * are treated as pen number 0.
     */
    public final int[] mPenNumbers;

    /**
     * Constructor.
     * @param rasterFillIndex the raster fill index given by the user.
     * @param width the pattern texture dimension width along columns [pixels @ 300 dpi].
     * @param height the pattern texture dimension height along rows [pixels @ 300 dpi].
     * @param penNumbers the pattern pen number texture data.
     */
    public HPGLRasterFill(int rasterFillIndex, int width, int height, int[] penNumbers) {
        // the size or the array must be taken care of by the calling context
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException(
                    String.format("Illegal raster fill dimensions [%s, %s].", width, height));
        }
        if (penNumbers == null) {
            throw new IllegalArgumentException("Raster fill data must not be null.");
        }
        // Only the dimensions are checked. The array length may differ from width × height: short
        // arrays read as pen 0, and extra values are ignored.
        mRasterFillIndex = rasterFillIndex;
        mWidth = width;
        mHeight = height;
        // The array is stored without a copy, so later changes by the caller show up in the
        // texture, equals and hashCode.
        mPenNumbers = penNumbers;
    }

    /**
     * Creates a texture usable in environments similar to
     * {@code new TexturePaintFiltered(texture, deviceBounds)}.<br>
     * The pen numbers are mapped to colors of the palette.
     * @param currentPalette the currently set palette.
     * @param currentPenIndex the index of the currently active pen.
     * @param flags the OR-able flags {@link #FLAG_TRANSPARENT} and {@link #FLAG_USE_CURRENT_PEN}.
     * @return the texture image.
     */
    public BufferedImage makeTexture(PCLPalette currentPalette, int currentPenIndex, int flags) {
        final ColorSpace colorSpace = currentPalette.getColorSpace();

        final boolean isTransparent = (flags & FLAG_TRANSPARENT) != 0;
        // With FLAG_TRANSPARENT the model has an alpha channel with bitmask transparency, so each
        // pixel is either fully opaque or fully transparent.
        final ColorModel colorModel = new ComponentColorModel(colorSpace, isTransparent,
                false, isTransparent ? Transparency.BITMASK : Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

        // a lookup table for data elements
        final Object[] palettePixelDatas = new Object[currentPalette.getPaletteSize()];

        // The current pen replaces pen 1 only for binary patterns. Multi-pen patterns keep the
        // palette color of pen 1 even with the flag set.
        final Color fillColor = (flags & FLAG_USE_CURRENT_PEN) != 0 && isBinary() ?
                // use the color of the current pen
                currentPalette.getColor(currentPenIndex) :
                // default: color of pen 1
                currentPalette.getColor(1);
        final Color opaqueFillColor = applyTransparency(fillColor, isTransparent);
        final float[] components = opaqueFillColor.getComponents(null);
        // Pen 1 is pre-seeded in the lookup table, so its pixels use the fill color chosen above
        // instead of a fresh palette lookup.
        palettePixelDatas[1] = colorModel.getDataElements(components, 0, null);

        final WritableRaster raster =
                colorModel.createCompatibleWritableRaster(mWidth, mHeight);

        // a mask for the bits of a palette index
        final int penNumberMask = (1 << currentPalette.getBitsPerIndex()) - 1;
        // the input index to be analyzed
        int penNumber;
        // the final pixel value
        Object pixelData;
        // the final color
        Color color;
        // Pen numbers are read row by row: the value for (x, y) sits at index y × width + x.
        int flatIndex = 0;
        for (int y = 0; y < mHeight; y++) {
            for (int x = 0; x < mWidth; x++) {
                if (flatIndex < mPenNumbers.length) {
                    penNumber = mPenNumbers[flatIndex];
                } else {
                    penNumber = 0;
                }

                // The table is indexed by the masked pen number, and each entry is translated into
                // the color model only once per texture.
                pixelData = palettePixelDatas[penNumber & penNumberMask];
                if (pixelData == null) {
                    // the color object must be translated into the texture color model
                    color = currentPalette.getColor(penNumber);
                    color = applyTransparency(color, isTransparent);
                    // The components array from the fill color is reused here as a buffer.
                    color.getComponents(components);
                    pixelData = colorModel.getDataElements(components, 0, null);
                    palettePixelDatas[penNumber & penNumberMask] = pixelData;
                }

                raster.setDataElements(x, y, pixelData);

                flatIndex += 1;
            }
        }

        return new BufferedImage(colorModel, raster, false, null);
    }

    /**
     * Transforms a white color to a transparent representation in case of activated flag.
     * @param color the color to be transformed.
     * @param isTransparent if the color must be transparent if it is white.
     * @return the transparent color or old color.
     */
    private Color applyTransparency(Color color, boolean isTransparent) {
        // Only pure white counts, compared on the RGB bits alone, so the alpha of the input is
        // ignored. The color components are kept and only the alpha becomes 0.
        if (isTransparent && (color.getRGB() & 0xFFFFFF) == 0xFFFFFF) {
            return new Color(color.getColorSpace(), color.getColorComponents(null), 0.0f);
        }
        return color;
    }

    /**
     * Checks, if all numbers in the pattern are 0 or 1, that means the pattern is a binary
     * pattern.
     * @return the check result: if it is binary.
     */
    private boolean isBinary() {
        // An empty pattern counts as binary.
        for (int penNumber : mPenNumbers) {
            if (penNumber != 0 && penNumber != 1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mRasterFillIndex;
        result = prime * result + mWidth;
        result = prime * result + mHeight;
        // Arrays.hashCode matches the Arrays.equals used in equals, so both compare content rather
        // than array identity.
        result = prime * result + Arrays.hashCode(mPenNumbers);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final HPGLRasterFill other = (HPGLRasterFill) obj;
        return mRasterFillIndex == other.mRasterFillIndex
                && mWidth == other.mWidth
                && mHeight == other.mHeight
                && Arrays.equals(mPenNumbers, other.mPenNumbers);
    }

    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder("HPGLFillType [rasterFillIndex=")
                .append(mRasterFillIndex)
                .append(", width=")
                .append(mWidth)
                .append(", height=")
                .append(mHeight)
                .append(':');
        boolean isSet;
        int flatIndex = 0;
        int value;
        for (int y = 0; y < mHeight; y++) {
            stringBuilder.append("\n    ");
            for (int x = 0; x < mWidth; x++) {
                if (flatIndex < mPenNumbers.length) {
                    // Zero and negative pen numbers print as a dot, and positive ones as two hex
                    // digits of their low byte. Cells beyond the array end print nothing.
                    isSet = mPenNumbers[flatIndex] > 0;
                    value = mPenNumbers[flatIndex] & 0xFF;
                    stringBuilder.append(isSet ? String.format("%02x ", value) : " . ");
                }

                flatIndex += 1;
            }
        }
        stringBuilder.append("\n]");

        return stringBuilder.toString();
    }
}
