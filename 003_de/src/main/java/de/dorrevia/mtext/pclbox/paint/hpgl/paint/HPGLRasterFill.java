package de.dorrevia.mtext.pclbox.paint.hpgl.paint;

import de.dorrevia.mtext.pclbox.paint.color.PCLPalette;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/**
 * Wrapper for a raster fill image used in HPGL as a fill type. The image is stored as pen numbers which represent
 * indexes into the current palette.
 */
public final class HPGLRasterFill {
    /**
     * Flag, which indicates that white pixels of the raster image become transparent.
     */
    public static final int FLAG_TRANSPARENT = 1;

    /**
     * Flag, which indicates that pen number 1 is substituted with the current pen, if the raster image only uses
     * pen numbers 0 and 1.
     */
    public static final int FLAG_USE_CURRENT_PEN = 2;

    /**
     * Raster fill index like defined in the HPGL specification.
     */
    public final int mRasterFillIndex;

    /**
     * Image dimensions in pixels.
     */
    public final int mWidth, mHeight;

    /**
     * Flat pen numbers integer array for the image pixels.
     */
    public final int[] mPenNumbers;

    /**
     * Creates a new {@link HPGLRasterFill}.
     *
     * @param rasterFillIndex Raster fill index like defined in the HPGL specification.
     * @param width           Image width in pixels.
     * @param height          Image height in pixels.
     * @param penNumbers      Flat pen numbers integer array of size width * height.
     */
    public HPGLRasterFill(int rasterFillIndex, int width, int height, int[] penNumbers) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException(String.format("Illegal raster fill dimensions [%s, %s].",
                    Integer.valueOf(width), Integer.valueOf(height)));
        }
        if (penNumbers == null) {
            throw new IllegalArgumentException("Raster fill data must not be null.");
        }

        this.mRasterFillIndex = rasterFillIndex;
        this.mWidth = width;
        this.mHeight = height;
        // The array is kept, not copied. It may be shorter or longer than width * height (see
        // makeTexture).
        this.mPenNumbers = penNumbers;
    }

    /**
     * Creates the AWT texture image for this raster fill image.
     *
     * @param currentPalette   The current palette.
     * @param currentPenIndex  Current pen index, used with {@link #FLAG_USE_CURRENT_PEN}.
     * @param flags            Conversion flags (see {@link #FLAG_TRANSPARENT}, {@link #FLAG_USE_CURRENT_PEN}).
     *
     * @return An AWT texture image for this raster fill image in the palette's colors for each pen number.
     */
    public BufferedImage makeTexture(PCLPalette currentPalette, int currentPenIndex, int flags) {
        ColorSpace colorSpace = currentPalette.getColorSpace();
        boolean isTransparent = ((flags & HPGLRasterFill.FLAG_TRANSPARENT) != 0);
        // Alpha is only used if transparency is needed.
        ColorModel colorModel = new ComponentColorModel(
                colorSpace, isTransparent, false, (isTransparent) ? ColorModel.BITMASK : ColorModel.OPAQUE,
                DataBuffer.TYPE_BYTE);

        // Pixel data cache per masked pen number
        Object[] palettePixelDatas = new Object[currentPalette.getPaletteSize()];
        // Pen 1 is resolved first. The current pen replaces it only when the flag is set and every
        // pen number is 0 or 1; otherwise palette entry 1 is used. Its cache slot is filled up
        // front, so the loop never looks pen 1 up again.
        Color color1 = (((flags & HPGLRasterFill.FLAG_USE_CURRENT_PEN) != 0) && isBinary()) ?
                currentPalette.getColor(currentPenIndex) : currentPalette.getColor(1);
        color1 = applyTransparency(color1, isTransparent);
        float[] components = color1.getComponents(null);
        palettePixelDatas[1] = colorModel.getDataElements(components, 0, null);

        WritableRaster raster = colorModel.createCompatibleWritableRaster(this.mWidth, this.mHeight);
        // Pen numbers are masked to the palette's index width before the cache lookup, so pens
        // that are equal after masking share the pixel data of the first one met. For example, 3
        // bits per index give mask 7, and pens 9 and 1 both use slot 1.
        int penNumberMask = (1 << currentPalette.getBitsPerIndex()) - 1;
        for (int y = 0, i = 0; y < this.mHeight; y++) {
            for (int x = 0; x < this.mWidth; x++, i++) {
                // Pixels past the end of the array use pen 0.
                int penNumber = (i < this.mPenNumbers.length) ? this.mPenNumbers[i] : 0;

                Object pixelData = palettePixelDatas[penNumber & penNumberMask];
                if (pixelData == null) {
                    Color color = currentPalette.getColor(penNumber);
                    color = applyTransparency(color, isTransparent);

                    color.getComponents(components);
                    pixelData = colorModel.getDataElements(components, 0, null);

                    palettePixelDatas[penNumber & penNumberMask] = pixelData;
                }

                raster.setDataElements(x, y, pixelData);
            }
        }

        // The raster is not premultiplied, which matches the colour model created with
        // premultiplication off.
        return new BufferedImage(colorModel, raster, false, null);
    }

    /**
     * @param color        The color which may get the transparency.
     * @param isTransparent Whether to apply the transparency.
     *
     * @return Either the same or a new {@link Color} which now has transparency.
     */
    private Color applyTransparency(Color color, boolean isTransparent) {
        // Only white becomes fully transparent
        if (isTransparent && ((color.getRGB() & 0x00FFFFFF) == 0x00FFFFFF)) {
            // getRGB tests for white in sRGB. The new colour keeps the original colour space and
            // components with alpha 0, which the BITMASK colour model treats as transparent.
            return new Color(color.getColorSpace(), color.getColorComponents(null), 0.0f);
        }
        else {
            return color;
        }
    }

    /**
     * @return <code>true</code> if only pen numbers 0 and/or 1 are used, <code>false</code> otherwise.
     */
    private boolean isBinary() {
        // Checks the whole array, including entries beyond width * height; an empty array counts
        // as binary.
        for (int penNumber : this.mPenNumbers) {
            if ((penNumber != 0) && (penNumber != 1)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.mRasterFillIndex;
        result = prime * result + this.mWidth;
        result = prime * result + this.mHeight;
        result = prime * result + Arrays.hashCode(this.mPenNumbers);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }

        HPGLRasterFill other = (HPGLRasterFill) obj;
        if (this.mRasterFillIndex != other.mRasterFillIndex) {
            return false;
        }
        if (this.mWidth != other.mWidth) {
            return false;
        }
        if (this.mHeight != other.mHeight) {
            return false;
        }
        if (!Arrays.equals(this.mPenNumbers, other.mPenNumbers)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("HPGLFillType [rasterFillIndex=")
                .append(this.mRasterFillIndex)
                .append(", width=")
                .append(this.mWidth)
                .append(", height=")
                .append(this.mHeight)
                .append(':');

        for (int y = 0, i = 0; y < this.mHeight; y++) {
            stringBuilder.append("\n    ");

            for (int x = 0; x < this.mWidth; x++, i++) {
                if (i < this.mPenNumbers.length) {
                    // Pen numbers above 0 print as their low byte in hex, while 0 and negative
                    // numbers print as a dot. Missing trailing pixels print nothing.
                    boolean isSet = (this.mPenNumbers[i] > 0);
                    int value = this.mPenNumbers[i] & 0xFF;
                    stringBuilder.append(isSet ? String.format("%02x ", Integer.valueOf(value)) : " . ");
                }
            }
        }

        stringBuilder.append("\n]");

        return stringBuilder.toString();
    }
}
