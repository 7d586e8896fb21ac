/*
 * Builds the AWT ColorModel that interprets IOCA image samples, choosing it from the IDE size, the
 * declared AFP color space and the per-component bit counts. newColorModel is the entry point: an
 * IDE size of 1 or none takes the bilevel path, a declared color space dispatches to the RGB,
 * YCbCr/YCrCb or CMYK builders, and without one the sizes 2 to 8 fall back to gray. Each builder
 * accepts only exact bit layouts and throws AFPDataException for anything else, so callers get a
 * model or an exception, never null.
 */
package de.dorrevia.mtext.afpbox.paint.ioca;

import de.dorrevia.mtext.afpbox.color.AFPColorManager;
import de.dorrevia.mtext.afpbox.color.AFPColorSpace;
import de.dorrevia.mtext.afpbox.color.AFPGeneralColor;
import de.dorrevia.mtext.afpbox.color.awt.BinaryColorModel;
import de.dorrevia.mtext.afpbox.color.awt.GeneralOpaqueIndexColorModel;
import de.dorrevia.mtext.afpbox.color.awt.MultiPixelPackedSingleComponentColorModel;
import de.dorrevia.mtext.afpbox.color.awt.SelectComponentsColorSpace;
import de.dorrevia.mtext.afpbox.color.awt.ThresholdColorModel;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.util.Arrays;

/**
 * Static helper holder; the private constructor keeps it from being instantiated.
 */
class IOCAColorModels {

    private IOCAColorModels() {
    }

    /**
     * The bilevel branch is taken whenever ideSize is null or 1, even with a color space given;
     * that branch then rejects any space other than YCbCr/YCrCb. hasAlpha is ignored there, and
     * backgroundColorHint is used only there.
     */
    public static ColorModel newColorModel(AFPColorManager colorManager, Integer ideSize, AFPColorSpace afpColorSpace, byte[] bitsInComponents, boolean hasAlpha, AFPGeneralColor foregroundColor, AFPGeneralColor backgroundColorHint) throws AFPException {
        final ColorModel colorModel;
        if (ideSize == null || ideSize == 1) {
            colorModel = newColorModelBinary(colorManager, afpColorSpace, bitsInComponents, foregroundColor, backgroundColorHint);
        } else {
            if (afpColorSpace != null) {
                colorModel = newColorModelColorSpaceSpecified(colorManager, afpColorSpace, bitsInComponents, hasAlpha, foregroundColor);
            } else {
                if (ideSize > 1 && ideSize <= 8) {
                    // use a gray color model of the corresponding bits per pixel
                    byte[] bitsInGrayComponents = new byte[]{(byte) (int) ideSize};
                    // The Integer is unboxed and narrowed into a one-element bit array, which
                    // newColorModelGray accepts only as {8} or {4}. For example, ideSize 4 gives
                    // {4} and a packed 4-bit gray model, while ideSize 2 gives {2} and an
                    // exception labelled YCC.
                    colorModel = newColorModelGray(colorManager, bitsInGrayComponents, hasAlpha, foregroundColor);
                } else {
                    // unknown ideSize
                    throw new AFPDataException(String.format("Unknown color model, ideSize = %s", ideSize));
                }
            }
        }
        return colorModel;
    }

    private static ColorModel newColorModelBinary(AFPColorManager colorManager, AFPColorSpace afpColorSpace, byte[] bitsInComponents, AFPGeneralColor foregroundColor, AFPGeneralColor backgroundColor) throws AFPDataException, AFPException {
        final ColorModel colorModel;
        // A missing color space or a YCC space is the only combination allowed for bilevel data;
        // RGB and CMYK end in the exception below.
        if (afpColorSpace == null || afpColorSpace == AFPColorSpace.YCrCb || afpColorSpace == AFPColorSpace.YCbCr) {
            // No trailing-zero trimming is done on this path, so only null or exactly {1} passes;
            // {1, 0} is rejected.
            if (bitsInComponents == null || Arrays.equals(bitsInComponents, new byte[]{1})) {
                // valid format for a BinaryColorModel
                Color foregroundColorAWT = foregroundColor.toAWTColor(colorManager);
                if (backgroundColor == null) {
                    // create a BinaryColorModel, which maps the data bits (1/0) to the foreground color / transparency
                    colorModel = new BinaryColorModel(foregroundColorAWT);
                } else {
                    colorModel = newColorModelBinaryWithBackground(colorManager, backgroundColor, foregroundColorAWT);
                }
            } else {
                // the defined IDE format is not with 1 bit per component and/or is a vector, but an invalid IDE format for bilevel images
                throw new AFPDataException(String.format("Invalid IDE format for bilevel images: bitsInComponents = %s", Arrays.toString(bitsInComponents)));
            }
        } else {
            // the declared color space cannot be the appropriate color space for bilevel images
            throw new AFPDataException(String.format("Invalid color space for bilevel images: %s", afpColorSpace));
        }
        return colorModel;
    }

    /**
     * Builds a two-entry palette: index 0 holds the background for 0 bits and index 1 the
     * foreground for 1 bits. Float components in 0..1 are scaled to 0..255 integers, so a
     * component of 0.5f becomes Math.round(127.5f) = 128.
     */
    private static ColorModel newColorModelBinaryWithBackground(AFPColorManager colorManager, AFPGeneralColor backgroundColor, Color foregroundColorAWT) throws AFPException {
        ColorModel colorModel;
        // the background color is used for the 0 bits, the foreground color for the 1 bits;
        // the background color is converted into the color space of the foreground color
        Color backgroundColorAWT = backgroundColor.toAWTColor(colorManager);
        // Both colors must share one color space, because the palette rows are read against the
        // foreground's space alone.
        backgroundColorAWT = unifyAWTColorSpaces(foregroundColorAWT, backgroundColorAWT);
        // now create direct mapping color model -> simply take the color components for foreground and background color,
        // determine them and let the corresponding color model handle the rest
        ColorSpace colorSpace = foregroundColorAWT.getColorSpace();
        int numComponents = colorSpace.getNumComponents();
        // getComponents also returns alpha as the last entry, but the loop reads only
        // numComponents entries, so alpha never reaches the palette.
        float[] backgroundColorComponents = backgroundColorAWT.getComponents(null);
        float[] foregroundColorComponents = foregroundColorAWT.getComponents(null);
        int[][] unnormalizedComponents = new int[2][numComponents];
        for (int i = 0; i < numComponents; i++) {
            unnormalizedComponents[0][i] = Math.round(backgroundColorComponents[i] * 255.0f);
            unnormalizedComponents[1][i] = Math.round(foregroundColorComponents[i] * 255.0f);
        }
        // One bit per pixel selects row 0 or row 1 of unnormalizedComponents.
        colorModel = new GeneralOpaqueIndexColorModel(colorSpace, 1, unnormalizedComponents);
        return colorModel;
    }

    /**
     * Spaces are compared by reference, not by equals. When they differ, the color goes through
     * CIEXYZ into the reference color's space and its alpha is reset to 1.0.
     */
    private static Color unifyAWTColorSpaces(Color referenceColor, Color color) {
        ColorSpace backgroundColorSpace = color.getColorSpace();
        ColorSpace foregroundColorSpace = referenceColor.getColorSpace();

        if (backgroundColorSpace != foregroundColorSpace) {
            float[] colorComponents = color.getColorComponents(null);
            float[] ciexyzComponents = backgroundColorSpace.toCIEXYZ(colorComponents);
            float[] rgbComponents = foregroundColorSpace.fromCIEXYZ(ciexyzComponents);
            color = new Color(foregroundColorSpace, rgbComponents, 1.0f);
        }
        return color;
    }

    private static ColorModel newColorModelColorSpaceSpecified(AFPColorManager colorManager, AFPColorSpace afpColorSpace, byte[] bitsInComponents, boolean hasAlpha, AFPGeneralColor foregroundColor) throws AFPException {
        final ColorModel colorModel;
        // All builders below compare the bit array with Arrays.equals, so it is normalized once
        // here before dispatch.
        bitsInComponents = ByteArrayUtil.trimTrailingZeros(bitsInComponents);
        // Looked up once for all cases. The single-component YCC case ignores it and builds its
        // own gray space.
        ColorSpace awtColorSpace = colorManager.getAWTColorSpace(afpColorSpace);
        switch (afpColorSpace) {
            case RGB:
                colorModel = newColorModelRGB(awtColorSpace, bitsInComponents, hasAlpha);
                break;
            case YCrCb:
            case YCbCr:
                colorModel = newColorModelYCC(colorManager, awtColorSpace, bitsInComponents, hasAlpha, foregroundColor);
                break;
            case CMYK:
                colorModel = newColorModelCMYK(awtColorSpace, bitsInComponents, hasAlpha);
                break;
            default:
                // unsupported color space
                throw new AFPDataException(String.format("Unsupported color space: %s", afpColorSpace));
        }
        return colorModel;
    }

    private static ColorModel newColorModelRGB(ColorSpace awtColorSpace, byte[] bitsInComponents, boolean hasAlpha) throws AFPException {
        final ColorModel colorModel;
        // Only 8 bits for each of three components is supported for RGB. The alpha branch matches
        // newComponentColorModel: BITMASK transparency with premultiplied alpha.
        if (Arrays.equals(new byte[]{8, 8, 8}, bitsInComponents)) {
            if (hasAlpha) {
                colorModel = new ComponentColorModel(awtColorSpace, true, true, Transparency.BITMASK, DataBuffer.TYPE_BYTE);
            } else {
                colorModel = new ComponentColorModel(awtColorSpace, false, true, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
            }
        } else {
            throw newIllegalBitsInComponents("RGB", bitsInComponents);
        }
        return colorModel;
    }

    private static ColorModel newColorModelYCC(AFPColorManager colorManager, ColorSpace awtColorSpace, byte[] bitsInComponents, boolean hasAlpha, AFPGeneralColor foregroundColor) throws AFPException {
        final ColorModel colorModel;
        // A single component is treated as luma only and routed to the gray builder, so {8} and
        // {4} are valid here and other single values throw.
        if (bitsInComponents.length == 1) {
            colorModel = newColorModelGray(colorManager, bitsInComponents, hasAlpha, foregroundColor);
        } else if (Arrays.equals(new byte[]{8, 8, 8}, bitsInComponents)) {
            colorModel = newComponentColorModel(awtColorSpace, hasAlpha);
        } else {
            throw newIllegalBitsInComponents("YCC", bitsInComponents);
        }
        return colorModel;
    }

    private static ColorModel newColorModelGray(AFPColorManager colorManager, byte[] bitsInComponents, boolean hasAlpha, AFPGeneralColor foregroundColor) throws AFPException {
        // use a grey color model
        final ColorModel colorModel;
        // new int[1] is zero-filled, so the only index passed is 0 of the color manager's YCbCr
        // space, together with the fixed values {0, 0.5f, 0.5f}. foregroundColor is never used
        // here, and hasAlpha matters only in the 8-bit case.
        final ColorSpace grayColorSpace = new SelectComponentsColorSpace(colorManager.getAWTColorSpace(AFPColorSpace.YCbCr), new int[1], new float[]{0, 0.5f, 0.5f});
        if (Arrays.equals(new byte[]{8}, bitsInComponents)) {
            colorModel = newComponentColorModel(grayColorSpace, hasAlpha);
        } else {
            if (Arrays.equals(new byte[]{4}, bitsInComponents)) {
                // The 4-bit packed model is built without alpha, whatever hasAlpha says.
                colorModel = new MultiPixelPackedSingleComponentColorModel(grayColorSpace, 4);
            } else {
                throw newIllegalBitsInComponents("YCC", bitsInComponents);
            }
        }
        return colorModel;
    }

    private static ColorModel newColorModelCMYK(ColorSpace awtColorSpace, byte[] bitsInComponents, boolean hasAlpha) throws AFPException {
        final ColorModel colorModel;
        if (Arrays.equals(new byte[]{1, 1, 1, 1}, bitsInComponents) || Arrays.equals(new byte[]{8, 8, 8, 8}, bitsInComponents)) {
            // Once one of the two layouts has matched, the first entry tells them apart: 1 means
            // one bit per ink, handled by the threshold model, and otherwise it is 8 bits per ink.
            if (bitsInComponents[0] == 1) {
                colorModel = new ThresholdColorModel(awtColorSpace, hasAlpha);
            } else {
                colorModel = newComponentColorModel(awtColorSpace, hasAlpha);
            }
        } else {
            throw newIllegalBitsInComponents("CMYK", bitsInComponents);
        }
        return colorModel;
    }

    /**
     * Shared 8-bit-per-sample model. With alpha it is premultiplied with BITMASK transparency;
     * without alpha it is opaque and the premultiplied flag has no effect.
     */
    private static ColorModel newComponentColorModel(ColorSpace awtColorSpace, boolean hasAlpha) {
        final ColorModel colorModel;
        if (hasAlpha) {
            colorModel = new ComponentColorModel(awtColorSpace, true, true, Transparency.BITMASK, DataBuffer.TYPE_BYTE);
        } else {
            colorModel = new ComponentColorModel(awtColorSpace, false, true, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
        }
        return colorModel;
    }

    /**
     * Only builds the exception; callers throw it. The name is a fixed label, so the gray path
     * reports YCC even when it was reached without a color space.
     */
    private static AFPException newIllegalBitsInComponents(String colorSpaceName, byte[] bitsInComponents) {
        return new AFPDataException(String.format("Unsupported IDE format: colorSpace = %s, bitsInComponents = %s", colorSpaceName, Arrays.toString(bitsInComponents)));
    }

}
