/*
 * Static helpers for an image-inspection tool: maps that turn AWT integer constants into readable
 * labels, conversion of a BufferedImage into sRGB or a chosen color space, extraction of one
 * channel as an 8-bit gray image, per-pixel and per-channel color lookup, and a content hash. Both
 * public conversions go through one private method, whose strategy is picked by the static
 * CONVERSION_MODE field, so every caller gets the same strategy. The two view classes read the
 * label maps, the predefined color spaces, the dump length and the HTML color formatter from here.
 */
package de.dorrevia.imagedebugger;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferFloat;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class ImageUtil {
    // predefined color spaces

    public static final ColorSpace COLOR_SPACE_sRGB = ColorSpace.getInstance(ColorSpace.CS_sRGB);
    public static final ColorSpace COLOR_SPACE_CIEXYZ = ColorSpace.getInstance(ColorSpace.CS_CIEXYZ);

    // constants

    static final int PROFILE_DUMP_LENGTH = 4096;

    // maps for mapping constants values to their string representation

    public static final Map<Integer, String> TRANSFER_TYPES = createTransferTypes();
    /**
     * Each map is filled once during class initialization; looking up a constant that was never
     * put in returns null, which string concatenation in the views prints as "null".
     */
    public static final Map<Integer, String> COLOR_SPACE_TYPES = createColorSpaceTypes();
    public static final Map<Integer, String> IMAGE_TYPES = createImageTypes();
    public static final Map<Integer, String> TRANSPARENCY_VALUES = createTransparencyValues();

    public static final String CHANNELCOMBO_ALL_CHANNELS = "All channels";

    /**
     * Only BYTE, USHORT and INT get labels, so SHORT, FLOAT and DOUBLE transfer types have none.
     */
    private static final Map<Integer, String> createTransferTypes() {
        Map<Integer, String> result = new HashMap<Integer, String>();

        result.put(DataBuffer.TYPE_BYTE, "BYTE");
        result.put(DataBuffer.TYPE_USHORT, "USHORT");
        result.put(DataBuffer.TYPE_INT, "INT");

        return result;
    }

    private static final Map<Integer, String> createColorSpaceTypes() {
        Map<Integer, String> result = new HashMap<Integer, String>();

        result.put(ColorSpace.TYPE_2CLR, "2CLR");
        result.put(ColorSpace.TYPE_3CLR, "3CLR");
        result.put(ColorSpace.TYPE_4CLR, "4CLR");
        result.put(ColorSpace.TYPE_5CLR, "5CLR");
        result.put(ColorSpace.TYPE_6CLR, "6CLR");
        result.put(ColorSpace.TYPE_7CLR, "7CLR");
        result.put(ColorSpace.TYPE_8CLR, "8CLR");
        result.put(ColorSpace.TYPE_9CLR, "9CLR");
        result.put(ColorSpace.TYPE_ACLR, "ACLR");
        result.put(ColorSpace.TYPE_BCLR, "BCLR");
        result.put(ColorSpace.TYPE_CCLR, "CCLR");
        result.put(ColorSpace.TYPE_CMY, "CMY");
        result.put(ColorSpace.TYPE_CMYK, "CMYK");
        result.put(ColorSpace.TYPE_DCLR, "DCLR");
        result.put(ColorSpace.TYPE_ECLR, "ECLR");
        result.put(ColorSpace.TYPE_FCLR, "FCLR");
        result.put(ColorSpace.TYPE_GRAY, "GRAY");
        result.put(ColorSpace.TYPE_HLS, "HLS");
        result.put(ColorSpace.TYPE_HSV, "HSV");
        result.put(ColorSpace.TYPE_Lab, "Lab");
        result.put(ColorSpace.TYPE_Luv, "Luv");
        result.put(ColorSpace.TYPE_RGB, "RGB");
        result.put(ColorSpace.TYPE_XYZ, "XYZ");
        result.put(ColorSpace.TYPE_YCbCr, "YCbCr");
        result.put(ColorSpace.TYPE_Yxy, "Yxy");

        return result;
    }

    private static final Map<Integer, String> createImageTypes() {
        Map<Integer, String> result = new HashMap<Integer, String>();

        result.put(BufferedImage.TYPE_3BYTE_BGR, "3BYTE_BGR");
        result.put(BufferedImage.TYPE_4BYTE_ABGR, "4BYTE_ABGR");
        result.put(BufferedImage.TYPE_4BYTE_ABGR_PRE, "4BYTE_ABGR_PRE");
        result.put(BufferedImage.TYPE_BYTE_BINARY, "BYTE_BINARY");
        result.put(BufferedImage.TYPE_BYTE_GRAY, "BYTE_GRAY");
        result.put(BufferedImage.TYPE_BYTE_INDEXED, "BYTE_INDEXED");
        result.put(BufferedImage.TYPE_CUSTOM, "CUSTOM");
        result.put(BufferedImage.TYPE_INT_ARGB, "INT_ARGB");
        result.put(BufferedImage.TYPE_INT_ARGB_PRE, "INT_ARGB_PRE");
        result.put(BufferedImage.TYPE_INT_BGR, "INT_BGR");
        result.put(BufferedImage.TYPE_INT_RGB, "INT_RGB");
        result.put(BufferedImage.TYPE_USHORT_555_RGB, "USHORT_555_RGB");
        result.put(BufferedImage.TYPE_USHORT_565_RGB, "USHORT_565_RGB");
        result.put(BufferedImage.TYPE_USHORT_GRAY, "USHORT_GRAY");

        return result;
    }

    private static final Map<Integer, String> createTransparencyValues() {
        Map<Integer, String> transparencyValues = new HashMap<Integer, String>();

        transparencyValues.put(Transparency.OPAQUE, "OPAQUE");
        transparencyValues.put(Transparency.BITMASK, "BITMASK");
        transparencyValues.put(Transparency.TRANSLUCENT, "TRANSLUCENT");

        return transparencyValues;
    }

    /**
     * The three strategies convertColorSpace can take: a per-pixel loop through CIE-XYZ, drawing
     * the source after wrapping its color space in SafeColorSpace, or drawing the source as it is.
     */
    private static enum ConversionMode {
        CONVERT_COLOR_MANUALLY, USE_SAFE_COLOR_SPACE, USE_AWT_NAIVELY
    }

    /**
     * Static and not final, so one setting governs every conversion in the process; it starts at
     * the wrapping strategy.
     */
    private static ConversionMode CONVERSION_MODE = ConversionMode.USE_SAFE_COLOR_SPACE;

    // -------------------------------------------------------------------------

    public static BufferedImage convertColorSpaceTosRGB(BufferedImage srcImage) {
        // The result has the source's size and a predefined sRGB type: INT_ARGB when the source
        // model has alpha, otherwise INT_RGB.
        int width = srcImage.getWidth();
        int height = srcImage.getHeight();

        // create destination image with appropriate image type
        int type = srcImage.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB;
        BufferedImage dstImage = new BufferedImage(width, height, type);

        convertColorSpace(srcImage, dstImage);

        return dstImage;
    }

    /**
     * The destination stores one byte per component in dstColorSpace and takes alpha presence,
     * premultiplication and transparency from the source model, so the source's sample depth is
     * not kept.
     */
    public static BufferedImage convertColorSpaceToCustom(BufferedImage srcImage, ColorSpace dstColorSpace) {
        int width = srcImage.getWidth();
        int height = srcImage.getHeight();

        // create destination image with the same image type as the source but a different color space
        ColorModel srcColorModel = srcImage.getColorModel();
        boolean hasAlpha = srcColorModel.hasAlpha();
        boolean isAlphaPremultiplied = srcColorModel.isAlphaPremultiplied();
        int transparency = srcColorModel.getTransparency();
        ColorModel dstColorModel = new ComponentColorModel(dstColorSpace, hasAlpha, isAlphaPremultiplied, transparency,
                DataBuffer.TYPE_BYTE);

        // The raster is created from the new model so its bands and layout fit it, which the
        // BufferedImage constructor requires.
        WritableRaster dstRaster = dstColorModel.createCompatibleWritableRaster(width, height);
        BufferedImage dstImage = new BufferedImage(dstColorModel, dstRaster, isAlphaPremultiplied, null);

        convertColorSpace(srcImage, dstImage);

        return dstImage;
    }

    /**
     * Fills dstImage from srcImage according to CONVERSION_MODE. The manual loop walks the
     * source's width and height and writes the same coordinates into dstImage, so the destination
     * must be at least as large.
     */
    private static void convertColorSpace(BufferedImage srcImage, BufferedImage dstImage) {
        ColorModel srcColorModel = srcImage.getColorModel();
        ColorSpace srcColorSpace = srcColorModel.getColorSpace();
        WritableRaster srcRaster = srcImage.getRaster();
        ColorModel dstColorModel = dstImage.getColorModel();
        ColorSpace dstColorSpace = dstColorModel.getColorSpace();
        WritableRaster dstRaster = dstImage.getRaster();

        switch (CONVERSION_MODE) {
        case CONVERT_COLOR_MANUALLY: {
            // manual conversion -> rather slow

            int width = srcImage.getWidth();
            int height = srcImage.getHeight();

            // Each array has one slot beyond the color components; the last slot carries alpha
            // through the loop, and all four arrays are reused for every pixel.
            int[] srcUnnormalizedComponents = new int[srcColorModel.getNumColorComponents() + 1];
            float[] srcComponents = new float[srcColorModel.getNumColorComponents() + 1];
            float[] dstComponents = new float[dstColorModel.getNumColorComponents() + 1];
            int[] dstUnnormalizedComponents = new int[dstColorModel.getNumColorComponents() + 1];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    srcRaster.getPixel(x, y, srcUnnormalizedComponents);

                    // normalize source color components
                    srcColorModel.getNormalizedComponents(srcUnnormalizedComponents, 0, srcComponents, 0);

                    // convert source color into destination color space
                    float[] ciexyzComponents = srcColorSpace.toCIEXYZ(srcComponents);
                    // CIE-XYZ links the two spaces: source components are turned into XYZ, then
                    // from XYZ into the destination space's components.
                    float[] dstComponentsWithoutAlpha = dstColorSpace.fromCIEXYZ(ciexyzComponents);
                    System.arraycopy(dstComponentsWithoutAlpha, 0, dstComponents, 0,
                            dstComponentsWithoutAlpha.length);

                    // copy alpha component if available
                    dstComponents[dstComponents.length - 1] = srcComponents[srcComponents.length - 1];

                    // denormalize to write into destination color model
                    dstColorModel.getUnnormalizedComponents(dstComponents, 0, dstUnnormalizedComponents, 0);
                    // getNormalizedComponents and getUnnormalizedComponents map between raw band
                    // samples and the 0.0 to 1.0 range on each side.
                    dstRaster.setPixel(x, y, dstUnnormalizedComponents);
                }
            }

            break;
        }
        // SafeColorSpace reports type XYZ but delegates every conversion to the original space;
        // the rewrapped source is then drawn onto the destination.
        case USE_SAFE_COLOR_SPACE: {
            // use safe color spaces and let AWT do the conversion

            // create source color space
            ColorSpace srcColorSpace2 = new SafeColorSpace(srcColorSpace);

            // create source image using the same raster as the source but with the wrapped color space
            boolean isAlphaPremultiplied = srcColorModel.isAlphaPremultiplied();
            ColorModel srcColorModel2 = null;
            // The rebuilt model uses the source's transfer type, so it fits the original raster
            // that is reused below.
            if (srcColorModel instanceof ComponentColorModel) {
                srcColorModel2 = new ComponentColorModel(srcColorSpace2, srcColorModel.hasAlpha(), isAlphaPremultiplied,
                        srcColorModel.getTransparency(), srcColorModel.getTransferType());
            } else if (srcColorModel instanceof DirectColorModel) {
                // Rebuilt from the same pixel size and channel masks, so it decodes the reused
                // packed raster the same way.
                DirectColorModel directSrcCM = (DirectColorModel) srcColorModel;
                srcColorModel2 = new DirectColorModel(directSrcCM.getPixelSize(), directSrcCM.getRedMask(), directSrcCM.getGreenMask(),
                        directSrcCM.getBlueMask(), directSrcCM.getAlphaMask());
            }
            // A model of any other class leaves srcColorModel2 null, and the original source image
            // is drawn.
            BufferedImage srcImage2 = (srcColorModel2 == null) ? srcImage : new BufferedImage(srcColorModel2, srcRaster,
                    isAlphaPremultiplied, null);

            // let AWT do the conversion
            Graphics g = dstImage.getGraphics();
            // drawImage makes Java2D convert each source pixel into the destination's color model;
            // a BufferedImage needs no image observer.
            g.drawImage(srcImage2, 0, 0, null);
            g.dispose();

            break;
        }
        case USE_AWT_NAIVELY: {
            // do the default conversion directly on the source image

            Graphics g = dstImage.getGraphics();
            g.drawImage(srcImage, 0, 0, null);

            break;
        }
        }
    }

    /**
     * Returns a one-band, 8-bit, opaque image whose samples are one normalized component of each
     * source pixel scaled to 0 to 255. Components are indexed color first, so with an alpha model
     * the index after the last color component selects alpha; an index past all components throws
     * ArrayIndexOutOfBoundsException.
     */
    public static BufferedImage extractChannel(BufferedImage image, int channel) {
        int width = image.getWidth();
        int height = image.getHeight();

        // create destination buffered image with 1 channel (grayscale)
        ColorModel cm = new ComponentColorModel(ColorSpaceDeviceGray.getInstance(), false, false,
                Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

        WritableRaster wr = cm.createCompatibleWritableRaster(width, height);

        Raster imageRaster = image.getRaster();
        ColorModel imageColorModel = image.getColorModel();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The source color model decodes each pixel, whatever the raster's layout.
                Object pixel = imageRaster.getDataElements(x, y, null);
                float[] normalizedComponents = imageColorModel.getNormalizedComponents(pixel, null, 0);
                // The float setSample truncates: a component of 0.5 gives 127.5 and is stored as
                // 127, while 1.0 gives 255.
                wr.setSample(x, y, 0, (normalizedComponents[channel] * 255.0f));
            }
        }

        BufferedImage result = new BufferedImage(cm, wr, false, null);
        return result;
    }

    public static Color getChannelRepresentativeColor(BufferedImage image, int channel) {
        ColorSpace colorSpace = image.getColorModel().getColorSpace();
        return getChannelRepresentativeColor(colorSpace, channel);
    }

    /**
     * Builds a full-alpha color with the given channel at 1.0 and every other at 0.0, so channel 1
     * of an RGB space gives pure green. An index at or past the component count gets gray.
     */
    public static Color getChannelRepresentativeColor(ColorSpace colorSpace, int channel) {
        int numComponents = colorSpace.getNumComponents();
        if (channel >= numComponents) {
            return Color.GRAY;
        }

        float[] components = new float[numComponents];
        Arrays.fill(components, 0.0f);
        components[channel] = 1.0f;

        return new Color(colorSpace, components, 1.0f);
    }

    /**
     * getRGB yields ARGB in sRGB; OR-ing in 0xff000000 forces the alpha byte to ff, so toHexString
     * always gives eight digits and substring(2) leaves RRGGBB. Example: red at alpha 0x80 is
     * 0x80FF0000, becomes ffff0000, then #FF0000. With an alpha below 0x10 and no OR, fewer digits
     * would come out and the cut would eat into red.
     */
    public static String colorToHTML(Color color) {
        return "#" + Integer.toHexString(color.getRGB() | 0xff000000).substring(2).toUpperCase();
    }

    /**
     * Adds the color model's hashCode to Arrays.hashCode of the data buffer's first bank, so the
     * same samples under the same model hash alike, though different images can collide. A
     * transfer type outside the six cases contributes 0.
     */
    public static int computeImageHash(BufferedImage image) {
        Raster raster = image.getRaster();
        int transferType = raster.getTransferType();
        DataBuffer dataBuffer = raster.getDataBuffer();

        int result = 0;

        switch (transferType) {
        case DataBuffer.TYPE_BYTE:
            result = Arrays.hashCode(((DataBufferByte) dataBuffer).getData());
            break;

        case DataBuffer.TYPE_USHORT:
            result = Arrays.hashCode(((DataBufferUShort) dataBuffer).getData());
            break;

        case DataBuffer.TYPE_SHORT:
            result = Arrays.hashCode(((DataBufferShort) dataBuffer).getData());
            break;

        case DataBuffer.TYPE_INT:
            result = Arrays.hashCode(((DataBufferInt) dataBuffer).getData());
            break;

        case DataBuffer.TYPE_FLOAT:
            result = Arrays.hashCode(((DataBufferFloat) dataBuffer).getData());
            break;

        case DataBuffer.TYPE_DOUBLE:
            result = Arrays.hashCode(((DataBufferDouble) dataBuffer).getData());
            break;
        }

        result += image.getColorModel().hashCode();

        return result;
    }

    /**
     * Returns the pixel's color in the image's own color space, or null for coordinates outside
     * the image.
     */
    public static Color getPixelColor(BufferedImage image, int x, int y) {
        if ((x < 0) || (x >= image.getWidth()) || (y < 0) || (y >= image.getHeight())) {
            // coordinate out of range
            return null;
        }

        Raster raster = image.getRaster();
        ColorModel colorModel = image.getColorModel();

        Object pixel = raster.getDataElements(x, y, null);

        // normalize pixel into components in range 0.0 to 1.0
        float[] normComponents = colorModel.getNormalizedComponents(pixel, null, 0);

        // separate alpha component as java.awt.Color handles this separately
        int numColorComponents = image.getColorModel().getNumColorComponents();
        float[] colorComponents = new float[numColorComponents];
        for (int i = 0; i < numColorComponents; i++) {
            colorComponents[i] = normComponents[i];
        }
        // Alpha follows the color components only when the model has alpha; otherwise the color is
        // opaque. Example: an ARGB pixel normalizes to four values, with alpha at index 3.
        float alpha = (numColorComponents < normComponents.length) ? normComponents[numColorComponents] : 1.0f;

        // create color 
        Color color = new Color(image.getColorModel().getColorSpace(), colorComponents, alpha);

        return color;
    }

}
