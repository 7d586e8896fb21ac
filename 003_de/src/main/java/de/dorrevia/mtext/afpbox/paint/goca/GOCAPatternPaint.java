/*
 * Produces java.awt.Paint objects for GOCA pattern symbols drawn in a given color. newPaint maps
 * each accepted symbol to one of four results: the plain color, white, the color blended toward
 * white by a fixed weight, or a GOCAPatternPaint that tiles a 32 by 32 two-color bitmap. The
 * bitmaps are built once in the static block. makeTexture turns one of them into an indexed image
 * where pixel value 0 is white and 1 is the color, and the TexturePaintFiltered superclass repeats
 * that image. Instances are only made through newPaint, which passes symbols 5 to 14, the only
 * ones with bitmaps.
 */
package de.dorrevia.mtext.afpbox.paint.goca;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.BitArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.util.Objects;

import org.apache.xmlgraphics.java2d.paint.TexturePaintFiltered;

public final class GOCAPatternPaint extends TexturePaintFiltered {

    /**
     * White as sRGB components; blendColorWithWhite converts it into the color's own space before
     * mixing.
     */
    private final static float[] WHITE_RGB_VALUE = new float[]{1, 1, 1};
    private static final int PATTERN_SIZE = 32;
    /**
     * One tile covers a 32 by 32 rectangle at the origin, one unit per bitmap pixel.
     */
    private static final Rectangle ANCHOR = new Rectangle(0, 0, PATTERN_SIZE, PATTERN_SIZE);

    /**
     * Blend weights indexed directly by the symbol: symbol 1 keeps half of the color, 2 and 3 a
     * quarter, 4 an eighth.
     */
    private static float[] ALPHAS = new float[]{1f, 0.5f, 0.25f, 0.25f, 0.125f};
    /**
     * Fifteen slots let the symbol index the array directly. Slots 0 to 4 stay null, so only
     * symbols 5 to 14 may reach makeTexture.
     */
    private static byte[][] PATTERNS = new byte[15][];
    static {
        /*
         * 32x32 one-bit pixel bitmaps for the pattern symbols 5-14.
         */
        PATTERNS[5] = BitArrayUtil.unpack(HexDataUtil.hexToBytes("00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 06 06 06 06 0f 0f 0f 0f 0f 0f 0f 0f 06 06 06 06 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 60 60 60 60 f0 f0 f0 f0 f0 f0 f0 f0 60 60 60 60 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 06 06 06 06 0f 0f 0f 0f 0f 0f 0f 0f 06 06 06 06 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 60 60 60 60 f0 f0 f0 f0 f0 f0 f0 f0 60 60 60 60 "));
        PATTERNS[6] = BitArrayUtil.unpack(HexDataUtil.hexToBytes("00 00 00 00 00 00 00 00 00 00 00 00 00 70 00 70 00 f8 00 f8 00 f8 00 f8 00 f8 00 f8 00 70 00 70 00 00 00 00 00 00 00 00 00 00 00 00 70 00 70 00 f8 00 f8 00 f8 00 f8 00 f8 00 f8 00 70 00 70 00 00 00 00 00 00 00 00 00 00 00 00 00 00 70 00 70 00 f8 00 f8 00 f8 00 f8 00 f8 00 f8 00 70 00 70 00 00 00 00 00 00 00 00 00 00 00 00 70 00 70 00 f8 00 f8 00 f8 00 f8 00 f8 00 f8 00 70 00 70 00 "));
        PATTERNS[7] = BitArrayUtil.unpack(HexDataUtil.hexToBytes("00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 3f 00 00 00 7f 80 00 00 ff c0 00 00 ff c0 00 00 ff c0 00 00 ff c0 00 00 ff c0 00 00 ff c0 00 00 7f 80 00 00 3f 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 3f 00 00 00 7f 80 00 00 ff c0 00 00 ff c0 00 00 ff c0 00 00 ff c0 00 00 ff c0 00 00 ff c0 00 00 7f 80 00 00 3f 00 00 00 "));
        PATTERNS[8] = BitArrayUtil.unpack(HexDataUtil.hexToBytes("00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 3f 00 00 00 7f 80 00 00 ff c0 00 00 ff c0 00 00 ff c0 00 00 ff c0 00 00 ff c0 00 00 ff c0 00 00 7f 80 00 00 3f 00 00 00 "));
        PATTERNS[9] = BitArrayUtil.unpack(HexDataUtil.hexToBytes("e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 e0 "));
        PATTERNS[10] = BitArrayUtil.unpack(HexDataUtil.hexToBytes("00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff ff "));
        PATTERNS[11] = BitArrayUtil.unpack(HexDataUtil.hexToBytes("00 7f 80 00 00 3f c0 00 00 1f e0 00 00 0f f0 00 00 07 f8 00 00 03 fc 00 00 01 fe 00 00 00 ff 00 00 00 7f 80 00 00 3f c0 00 00 1f e0 00 00 0f f0 00 00 07 f8 00 00 03 fc 00 00 01 fe 00 00 00 ff 80 00 00 7f c0 00 00 3f e0 00 00 1f f0 00 00 0f f8 00 00 07 fc 00 00 03 fe 00 00 01 ff 00 00 00 7f 80 00 00 3f c0 00 00 1f e0 00 00 0f f0 00 00 07 f8 00 00 03 fc 00 00 01 fe 00 00 00 ff 00 00 "));
        PATTERNS[12] = BitArrayUtil.unpack(HexDataUtil.hexToBytes("00 3f c0 00 00 0f f0 00 00 03 fc 00 00 00 ff 00 00 00 3f c0 00 00 0f f0 00 00 03 fc 00 00 00 ff c0 00 00 3f f0 00 00 0f fc 00 00 03 ff 00 00 00 3f c0 00 00 0f f0 00 00 03 fc 00 00 00 ff 00 00 00 3f c0 00 00 0f f0 00 00 03 fc 00 00 00 ff 00 00 00 3f c0 00 00 0f f0 00 00 03 fc 00 00 00 ff c0 00 00 3f f0 00 00 0f fc 00 00 03 ff 00 00 00 3f c0 00 00 0f f0 00 00 03 fc 00 00 00 ff 00 00 "));
        PATTERNS[13] = BitArrayUtil.unpack(HexDataUtil.hexToBytes("00 1f e0 00 00 3f c0 00 00 7f 80 00 00 ff 00 00 01 fe 00 00 03 fc 00 00 07 f8 00 00 0f f0 00 00 1f e0 00 00 3f c0 00 00 7f 80 00 00 ff 00 00 00 fe 00 00 01 fc 00 00 03 f8 00 00 07 f0 00 00 0f e0 00 00 1f c0 00 00 3f 80 00 00 7f 00 00 00 ff 00 00 01 fe 00 00 03 fc 00 00 07 f8 00 00 0f f0 00 00 1f e0 00 00 3f c0 00 00 7f 80 00 00 ff 00 00 01 fe 00 00 03 fc 00 00 07 f8 00 00 0f f0 00 "));
        PATTERNS[14] = BitArrayUtil.unpack(HexDataUtil.hexToBytes("00 03 fc 00 00 0f f0 00 00 3f c0 00 00 ff 00 00 03 fc 00 00 0f f0 00 00 3f c0 00 00 ff 00 00 00 fc 00 00 03 f0 00 00 0f c0 00 00 3f 00 00 00 ff 00 00 03 fc 00 00 0f f0 00 00 3f c0 00 00 ff 00 00 03 fc 00 00 0f f0 00 00 3f c0 00 00 ff 00 00 03 fc 00 00 0f f0 00 00 3f c0 00 00 ff 00 00 00 fc 00 00 03 f0 00 00 0f c0 00 00 3f 00 00 00 ff 00 00 03 fc 00 00 0f f0 00 00 3f c0 00 00 ff 00 "));
    }

    public final Color mColor;

    /**
     * The color and symbol are kept so that equals and hashCode can compare paints without
     * comparing their texture images.
     */
    public final int mPatternSymbol;

    /**
     * The texture must be built inside the super call, because the superclass needs the image and
     * anchor at construction.
     */
    private GOCAPatternPaint(final Color color, final int patternSymbol) {
        super(makeTexture(color, patternSymbol), ANCHOR);
        mColor = color;
        mPatternSymbol = patternSymbol;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mColor, mPatternSymbol);
    }

    /**
     * Two paints made from the same color and symbol are equal even though each holds its own
     * texture image.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final GOCAPatternPaint other = (GOCAPatternPaint) obj;
        if (Objects.equals(mColor, other.mColor) && mPatternSymbol == other.mPatternSymbol) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "GOCAPatternPaint [color=" + mColor + ", patternSymbol=" + mPatternSymbol + "]";
    }

    /**
     * The checks run in order. Example: symbol 0x02 with sRGB red (1, 0, 0) uses weight 0.25, and
     * each component becomes 0.75 * 1 + 0.25 * red, giving (1, 0.75, 0.75). Any other value, such
     * as 0x11, throws AFPDataException.
     */
    public static Paint newPaint(final Color color, final int patternSymbol) throws AFPException {
        if (patternSymbol == 0x00 || patternSymbol == 0x10) {
            // fast lane
            return color;
        }
        // These symbols ignore the requested color entirely.
        if (patternSymbol == 0x0F || patternSymbol == 0x40) {
            return Color.WHITE;
        }
        if (patternSymbol >= 0x01 && patternSymbol <= 0x04) {
            return blendColorWithWhite(color, ALPHAS[patternSymbol]);
        }
        if (patternSymbol >= 0x05 && patternSymbol <= 0x0E) {
            return new GOCAPatternPaint(color, patternSymbol);
        }
        throw new AFPDataException(String.format("Invalid pattern symbol: X'%02x'", Integer.valueOf(patternSymbol)));
    }

    /**
     * Mixes each component linearly in the color's own space. The result always has alpha 1, so
     * any transparency of the input color is dropped.
     */
    private static Paint blendColorWithWhite(final Color color, final float alpha) {
        final ColorSpace colorSpace = color.getColorSpace();
        // fromRGB yields white with as many components as the color itself, so the loop can pair
        // them index by index.
        final float[] whiteColorComponents = colorSpace.fromRGB(WHITE_RGB_VALUE);
        final float oneMinusAlpha = 1 - alpha;
        final float[] colorComponents = color.getColorComponents(null);
        for (int i = 0; i < colorComponents.length; i++) {
            colorComponents[i] = oneMinusAlpha * whiteColorComponents[i] + alpha * colorComponents[i];
        }
        final Color blendedColor = new Color(colorSpace, colorComponents, 1);
        return blendedColor;
    }

    /**
     * The palette has two entries: index 0 is white and index 1 is the color's RGB. Pixels holding
     * 0 paint white and pixels holding 1 paint the color. The cast to byte keeps the bit pattern:
     * a red of 200 becomes -56, which IndexColorModel reads back as unsigned 200.
     */
    private static BufferedImage makeTexture(final Color color, final int patternSymbol) {
        final byte r = (byte) color.getRed();
        final byte g = (byte) color.getGreen();
        final byte b = (byte) color.getBlue();
        final byte[] cmap = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, r, g, b};
        // One bit per pixel, no alpha and no transparent index (-1), so the texture is fully
        // opaque whatever the color's alpha.
        final ColorModel colorModel = new IndexColorModel(1, 2, cmap, 0, false, -1);
        final WritableRaster raster = colorModel.createCompatibleWritableRaster(PATTERN_SIZE, PATTERN_SIZE);
        // For this packed raster the array supplies one data element per pixel, row by row, so it
        // must hold 32 * 32 = 1024 entries.
        raster.setDataElements(0, 0, PATTERN_SIZE, PATTERN_SIZE, PATTERNS[patternSymbol]);

        return new BufferedImage(colorModel, raster, false, null);
    }
}
