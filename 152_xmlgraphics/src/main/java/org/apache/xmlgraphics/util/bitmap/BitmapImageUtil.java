package org.apache.xmlgraphics.util.bitmap;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Hashtable;

import org.apache.xmlgraphics.java2d.color.DeviceGrayColorSpace;
import org.apache.xmlgraphics.ps.ImageEncodingHelper;
import org.apache.xmlgraphics.util.workaround.ColorSpaceWorkarounds;

/** This class provides methods for converting image colors, scaling images and various other tasks related to bitmap
 * images.
 */
@SuppressWarnings ("SameParameterValue")
public final class BitmapImageUtil {

    private static final String COLOR_MODEL_PDF_INDEXED_CLASS_NAME = "de.dorrevia.pdfbox.pdmodel.graphics.color.ColorModelPdfIndexed";
    private static final String COLOR_MODEL_PDF_INDEXED = "ColorModelPdfIndexed";

    /** Predefined ARGB color model */
    public static final ColorModel CM_ARGB = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).getColorModel();

    /** Predefined RGB color model */
    public static final ColorModel CM_RGB = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getColorModel();

    /** Predefined grayscale color model */
    public static final ColorModel CM_GRAY =
            new ComponentColorModel(DeviceGrayColorSpace.getInstance(), new int[] { 8 }, false, false, Transparency.OPAQUE,
            DataBuffer.TYPE_BYTE);

    /** Predefined grayscale color model with additional alpha transparency channel */
    public static final ColorModel CM_GRAY_ALPHA =
            new ComponentColorModel(DeviceGrayColorSpace.getInstance(), new int[] { 8, 8 }, true, false,
                    Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);

    /** Predefined binary color model */
    public static final ColorModel CM_BINARY = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_BINARY).getColorModel();

    // One shared instance serves every conversion call.
    private static ColorSpaceWorkarounds mColorSpaceWorkarounds = new ColorSpaceWorkarounds();


    /** Returns the size of the color index if the passed image uses an indexed color model. It also works for the
     * ColorModelPdfIndexed color model implemented by PDFBOX's CMYK support. If the image is not an indexed image, 0 is
     * returned.
     *
     * @param img the image to check
     * @return the size of the color map/color index (2 for black and white images, 0 if it's no paletted image)
     */
    public static final int getColorIndexSize(RenderedImage img) {
        ColorModel cm = img.getColorModel();
        return getColorIndexSize(cm);
    }

    /** Returns the size of the color index if the passed color model is an indexed color model. It also works for the
     * ColorModelPdfIndexed color model implemented by PDFBOX's CMYK support. If the color model is not indexed, 0 is
     * returned.
     *
     * @param cm the color model to check
     * @return the size of the color map/color index (2 for black and white images, 0 if it's no paletted image)
     */
    public static int getColorIndexSize(ColorModel cm) {
        if (cm instanceof IndexColorModel icm) {
            return icm.getMapSize();
        } else if (COLOR_MODEL_PDF_INDEXED_CLASS_NAME.equals(cm.getClass().getName())) {
            String val = cm.toString();
            if (val.startsWith(COLOR_MODEL_PDF_INDEXED)) {
                try {
                    // The model's toString is expected to be the prefix, one separator character,
                    // the number and one closing character, so for a string of the form prefix +
                    // "(16)" the substring is "16" and 16 is returned.
                    return Integer.parseInt(val.substring(COLOR_MODEL_PDF_INDEXED.length() + 1, val.length() - 1));
                } catch (@SuppressWarnings ("unused") NumberFormatException e) {
                    //ignore
                }
            }
        }
        // Also reached when the name matches but toString does not start with the prefix or the
        // number does not parse.
        return 0;
    }

    /**
     * Converts an indexed palette to an opaque array palette.
     *
     * @param image                 the image
     * @param backgroundHintColor   optional hint for the intended background color, <code>null</code> means assume white
     *                              background. Transparent palette entries are blended onto this color.
     * @return new image with an opaque array-based color palette or the original image (if there was no transparent
     * color in the original palette), also this <italic>MUST</italic> be an indexed color model image!
     */
    public static RenderedImage convertIndexedColorModelOpaque(RenderedImage image, Color backgroundHintColor) {
        var srcColorModel = image.getColorModel();
        var dstColorModel = convertIndexedColorModelOpaque(srcColorModel, backgroundHintColor);
        if (dstColorModel == srcColorModel) {
            // no conversion
            return image;
        }
        // Only the palette changes; the pixel indices in the raster are reused as they are.
        var srcBufferedImage = toBufferedImage(image);
        var raster = srcBufferedImage.getRaster();
        return new BufferedImage(dstColorModel, raster, srcBufferedImage.isAlphaPremultiplied(), null);
    }

    /**
     * Converts an indexed palette to an opaque array palette.
     *
     * @param colorModel            the color model, this <italic>MUST</italic> be an indexed color model!
     * @param backgroundHintColor   optional hint for the intended background color, <code>null</code> means assume white
     *                              background. Transparent palette entries are blended onto this color.
     * @return new opaque array-based indexed color model or the original color model (if it was already an opaque
     * indexed color model)
     */
    public static IndexColorModel convertIndexedColorModelOpaque(ColorModel colorModel, Color backgroundHintColor) {
        var isIndexedColorModel = colorModel instanceof IndexColorModel;
        // Any other color model is rejected, even one with a palette-like structure.
        if (!isIndexedColorModel && !COLOR_MODEL_PDF_INDEXED_CLASS_NAME.equals(colorModel.getClass().getName())) {
            throw new IllegalArgumentException("Only indexed color models are allowed here...");
        }
        // Only a real IndexColorModel can be returned as is; a name-matched model is always
        // rebuilt because its transparency is not checked.
        if (isIndexedColorModel && colorModel.getTransparency() == Transparency.OPAQUE) {
            return (IndexColorModel) colorModel;
        }

        // A null hint means opaque white.
        var backgroundRGB = backgroundHintColor != null ? backgroundHintColor.getRGB() : 0xFFFFFFFF;
        var numColors = getColorIndexSize(colorModel);
        var rgbs = new int[numColors];
        for (int i = 0; i < numColors; i++) {
             var foregroundRGB = colorModel.getRGB(i);
             rgbs[i] = blendRGB(backgroundRGB, foregroundRGB);
        }
        // Pixel size and transfer type are kept so the existing index raster still fits the new
        // model; transparent index -1 and hasAlpha false make the palette fully opaque.
        return new IndexColorModel(colorModel.getPixelSize(), numColors, rgbs, 0, false, -1, colorModel.getTransferType());
    }

    // Composites a possibly translucent palette color over the background; the background's alpha
    // is ignored and the result is always opaque. Example: white background, red foreground with
    // alpha 128 gives alpha 0.502, so r = 255, g = b = round(255 * 0.498) = 127.
    private static int blendRGB(int backgroundRGB, int foregroundRGB) {
        int backgroundR = backgroundRGB >> 16 & 0xFF;
        int backgroundG = backgroundRGB >> 8 & 0xFF;
        int backgroundB = backgroundRGB & 0xFF;
        int foregroundA = foregroundRGB >> 24 & 0xFF;
        int foregroundR = foregroundRGB >> 16 & 0xFF;
        int foregroundG = foregroundRGB >> 8 & 0xFF;
        int foregroundB = foregroundRGB & 0xFF;
        // Alpha 0 yields the background exactly and alpha 255 yields the foreground exactly.
        var alpha = foregroundA / 255.0f;
        int r = Math.round(backgroundR * (1.0f - alpha) + foregroundR * alpha);
        int g = Math.round(backgroundG * (1.0f - alpha) + foregroundG * alpha);
        int b = Math.round(backgroundB * (1.0f - alpha) + foregroundB * alpha);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Determines if the image is a monochrome image, i.e. an indexed image with a two-color palette.
     * @param img the image to investigate
     * @return true if the image's color index has exactly two entries.
     */
    public static final boolean isMonochromeImage(RenderedImage img) {
        int count = getColorIndexSize(img);
        return (count == 2);
    }

    public enum ColorCheckResult {
        BLACKANDWHITE,
        GRAYSCALE,
        COLOR
    }
    /**
     * Deep analysis if an Image is grayscale
     * @param image image to analyse
     * @return result of the analysis (black and white, grayscale or color)
     */
    public static ColorCheckResult deepGrayScaleCheck(RenderedImage image) {
        var colorModel = image.getColorModel();
        if (colorModel instanceof IndexColorModel indexColorModel) {
            if (isGrayscaleImage(indexColorModel)) {
                // A grayscale palette with exactly two entries counts as black and white whichever
                // two gray levels they are.
                return indexColorModel.getMapSize() == 2 ? ColorCheckResult.BLACKANDWHITE : ColorCheckResult.GRAYSCALE;
            }
            return ColorCheckResult.COLOR;
        } else {
            return deepGrayScaleRasterCheck(image);
        }
    }

    /**
     * Checks every pixel of a rendered image to classify its colors
     * @return result of the analysis (black and white, grayscale or color)
     */
    private static ColorCheckResult deepGrayScaleRasterCheck(RenderedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        ColorModel cm = img.getColorModel();
        var raster = getRenderedImageRaster(img);
        Object data = null;
        boolean gray = false;
        boolean hasAlpha = cm.hasAlpha();
        int alpha, r, g, b;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                data = raster.getDataElements(x, y, data);
                int rgb = cm.getRGB(data);
                alpha = 0xFF & (byte) (rgb >> 24);
                r = 0xFF & (byte) (rgb >> 16);
                g = 0xFF & (byte) (rgb >> 8);
                b = 0xFF & (byte) rgb;
                // In models with alpha, fully transparent pixels are ignored entirely.
                if (!hasAlpha || alpha != 0) {
                    // The first pixel whose channels differ ends the scan.
                    if (r != g || r != b) {
                        return ColorCheckResult.COLOR;
                    }
                    // Any gray level other than pure black or white marks the image as grayscale;
                    // continue skips the alpha test below.
                    if (r != 0 && r != 255 && alpha != 0) {
                        // Gray scale
                        gray = true;
                        continue;
                    }
                    // With an alpha channel, white with alpha above 128 also marks grayscale;
                    // black pixels and fainter white keep the result black and white.
                    if (hasAlpha && r == 255 && alpha > 128) {
                        // Gray scale
                        gray = true;
                    }
                }
            }
        }
        // An image without pixels yields black and white.
        return gray ? ColorCheckResult.GRAYSCALE : ColorCheckResult.BLACKANDWHITE;
    }

    /** Determines if the image is a black/white image. This analyzes the 1-bit color model.
     * @param img the image to investigate
     * @return true if the image consists only of pure black and white pixels.
     */
    public static final boolean isBlackAndWhiteImage(RenderedImage img) {
        if (isMonochromeImage(img)) {
            ColorModel icm = img.getColorModel();
            int color1 = icm.getRGB(0);
            int color2 = icm.getRGB(1);
            int white = Color.WHITE.getRGB();
            int black = Color.BLACK.getRGB();
            // Palette order does not matter, but getRGB includes alpha, so a translucent black or
            // white entry does not match.
            return (color1 == white && color2 == black)
                || (color1 == black && color2 == white);
        }
        return false;
    }

    /** Determines if the image's color palette contains grayscale colors only.
     * @param img the image to investigate
     * @return true if the image is a grayscale image.
     */
    public static final boolean isGrayscaleImage(RenderedImage img) {
        ColorModel colorModel = img.getColorModel();
        if (colorModel instanceof IndexColorModel) {
            IndexColorModel icm = (IndexColorModel)colorModel;
            return isGrayscaleImage(icm);
        } else {
            // Non-indexed models count as grayscale when their color space has a single component;
            // the pixels are not examined.
            return (colorModel.getColorSpace().getNumComponents() == 1);
        }
    }

    private static boolean isGrayscaleImage(IndexColorModel indexModel) {
        int colorMapSize = indexModel.getMapSize();
        byte[] blueValues = new byte[colorMapSize];
        byte[] greenValues = new byte[colorMapSize];
        byte[] redValues = new byte[colorMapSize];
        indexModel.getBlues(blueValues);
        indexModel.getGreens(greenValues);
        indexModel.getReds(redValues);
        for (int index = 0; index < colorMapSize; index++) {
            // Compares the raw signed bytes, which is enough for an equality test.
            if (blueValues[index] != greenValues[index] || blueValues[index] != redValues[index]) {
                return false;
            }
        }
        return true;
    }

    /** Converts a RenderedImage to a BufferedImage with the predefined sRGB color space.
     * @param img a RenderedImage instance
     * @param targetDimension if not null the image will also be scaled to this new dimension
     * @return the new BufferedImage instance
     */
    public static final BufferedImage convertTosRGB(RenderedImage img, Dimension targetDimension) {
        if (img.getColorModel().hasAlpha()) {
            return convertAndScaleImage(img, targetDimension, CM_ARGB);
        } else {
            return convertAndScaleImage(img, targetDimension, CM_RGB);
        }
    }

    /** Converts a RenderedImage to a BufferedImage with the predefined sRGB color space. Any transparency is removed.
     * @param img a RenderedImage instance
     * @param targetDimension if not null the image will also be scaled to this new dimension
     * @return the new BufferedImage instance
     */
    public static final BufferedImage convertTosRGBWithoutAlpha(RenderedImage img, Dimension targetDimension) {
        return convertAndScaleImage(img, targetDimension, CM_RGB);
    }

    /** Converts a RenderedImage to a BufferedImage with a grayscale color space.
     * @param img a RenderedImage instance
     * @param targetDimension if not null the image will also be scaled to this new dimension
     * @return the new BufferedImage instance
     */
    public static final BufferedImage convertToGrayscale(RenderedImage img, Dimension targetDimension) {
        if (img.getColorModel().hasAlpha()) {
            return convertAndScaleImage(img, targetDimension, CM_GRAY_ALPHA);
        } else {
            return convertAndScaleImage(img, targetDimension, CM_GRAY);
        }
    }

    /** Converts a RenderedImage to a BufferedImage with a grayscale color space. Any transparency is removed.
     * @param img a RenderedImage instance
     * @param targetDimension if not null the image will also be scaled to this new dimension
     * @return the new BufferedImage instance
     */
    public static final BufferedImage convertToGrayscaleWithoutAlpha(RenderedImage img, Dimension targetDimension) {
        return convertAndScaleImage(img, targetDimension, CM_GRAY);
    }

    /** Converts a RenderedImage to a binary monochrome RenderedImage.
     * @param img a RenderedImage instance
     * @param targetDimension if not null the image will also be scaled to this new dimension
     * @param dither the dithering strategy to apply to reduce the colors to black/white.
     * @return the new RenderedImage instance
     */
    public static final RenderedImage convertToMonochrome(RenderedImage img, Dimension targetDimension, IPixelDither dither) {
        // A two-entry palette is returned unchanged, without scaling, even when a different target
        // size is given.
        if (isMonochromeImage(img)) {
            return img;
        }
        if (targetDimension == null) {
            targetDimension = new Dimension(img.getWidth(), img.getHeight());
        }
        // Each row is padded to whole bytes to match the packed 1-bit raster built below: width 10
        // needs 2 bytes per row, so 10x3 needs 6 bytes.
        int bufferLength = (targetDimension.width + 7) / 8 * targetDimension.height;
        DataBufferByte dataBuffer = new DataBufferByte(bufferLength);
        try {
            // The output writes bytes strictly in sequence, so the encoded rows must follow the
            // padded row layout of the buffer.
            new ImageEncodingHelper(img).setDstSize(targetDimension.width, targetDimension.height).setBackgroundHintColor(Color.WHITE)
                    .setOutput(new ImageEncodingOutputDataBufferByte(dataBuffer)).encodeRenderedImageAsBW(dither, false);
        } catch (IOException e) {
            // Output goes only to memory, so an IOException is not expected here.
            throw new IllegalStateException("Unexpected exception caught.", e);
        }
        WritableRaster raster = WritableRaster.createPackedRaster(
                dataBuffer, targetDimension.width, targetDimension.height, 1, new Point(0, 0));
        BufferedImage bufferedImage = new BufferedImage(CM_BINARY, raster, false, null);
        return bufferedImage;
    }

    /** Scales a RenderedImage.
     * @param img a RenderedImage instance
     * @param targetDimension the new dimension (target bitmap size) of the image
     * @return the newly created BufferedImage instance
     */
    public static final BufferedImage scaleImage(RenderedImage img, Dimension targetDimension) {
        if (targetDimension == null) {
            throw new IllegalArgumentException("The new dimension is null!");
        }
        if (img == null) {
            // The dimension is checked first, so a null dimension throws even when the image is
            // null.
            return null;
        }
        return internalScaleImage(img, img.getColorModel(), targetDimension);
    }

    /** Converts an RenderedImage instance to a BufferedImage instance.
     * @param image the RenderedImage instance
     * @return the new BufferedImage instance
     */
    public static final BufferedImage toBufferedImage(RenderedImage image) {
        // The same instance is returned, so changes to the result also change the input.
        if (image instanceof BufferedImage bufferedImage) {
            return bufferedImage;
        }
        ColorModel colorModel = image.getColorModel();
        // Property names and values are carried over, and the premultiplied flag is taken from the
        // color model.
        WritableRaster writableRaster = toWritableRaster(image.getData());
        Hashtable<String, Object> properties = new Hashtable<>();
        String[] keys = image.getPropertyNames();
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                properties.put(keys[i], image.getProperty(keys[i]));
            }
        }
        return new BufferedImage(colorModel, writableRaster, colorModel.isAlphaPremultiplied(), properties);
    }

    /** Returns true, if the image needs to be converted to the target color model or resized to the target dimension.
     * @param img the image in question
     * @param targetDimension if not null the image will also be scaled to this new dimension and true will be returned
     * @param targetColorModel the target color model
     * @return the computed result
     */
    public static boolean needsColorConversion(RenderedImage img, Dimension targetDimension, ColorModel targetColorModel) {
        // Uses equals, so an equal but distinct color model counts as matching; a null dimension
        // never forces conversion.
        boolean colorModelOk = targetColorModel.equals(img.getColorModel());
        boolean dimensionOk = (targetDimension == null
                || (targetDimension.width == img.getWidth() && targetDimension.height == img.getHeight()));
        return !colorModelOk || !dimensionOk;
    }

    private static final BufferedImage convertAndScaleImage(RenderedImage img, Dimension targetDimension, ColorModel targetColorModel) {
        if (targetDimension == null) {
            targetDimension = new Dimension(img.getWidth(), img.getHeight());
        }
        RenderedImage tmpImage = img;
        ColorModel imgColorModel = img.getColorModel();
        boolean colorModelOk = targetColorModel.equals(imgColorModel);
        boolean dimensionOk = (targetDimension.width == img.getWidth() && targetDimension.height == img.getHeight());
        // ICC source spaces are converted through AWT first. If the target is smaller, the image
        // is shrunk before converting so fewer pixels pass through the color conversion: 1000x1000
        // to 500x500 converts 250,000 pixels instead of 1,000,000. Enlarging is left to the final
        // scaling step. Indexed targets skip this path.
        if (!colorModelOk && (imgColorModel.getColorSpace() instanceof ICC_ColorSpace) && !(targetColorModel instanceof IndexColorModel)) {
            // Convert the ICC color space separately, shrinking the image first if it gets smaller
            int imgArea = img.getWidth() * img.getHeight();
            int targetArea = targetDimension.width * targetDimension.height;
            if (targetArea < imgArea) {
                // Nearest-neighbour scaling in the source color model, which is why the dimension
                // now counts as matched.
                tmpImage = scaleImagePureJava(tmpImage, targetDimension);
                dimensionOk = true;
            }
            tmpImage = convertColorModel(tmpImage, targetColorModel);
            colorModelOk = true;
        }
        // With both model and size already matching, no new raster is drawn; a BufferedImage input
        // comes back as the same instance.
        if (colorModelOk && dimensionOk) {
            return toBufferedImage(tmpImage);
        } else {
            return internalScaleImage(tmpImage, targetColorModel, targetDimension);
        }
    }

    private static BufferedImage internalScaleImage(RenderedImage srcImage, ColorModel targetColorModel, Dimension targetDimension) {
        WritableRaster writableRaster =
                targetColorModel.createCompatibleWritableRaster(targetDimension.width, targetDimension.height);
        BufferedImage target = new BufferedImage(targetColorModel, writableRaster, targetColorModel.isAlphaPremultiplied(), null);
        transferImage(srcImage, target);
        return target;
    }

    private static BufferedImage scaleImagePureJava(RenderedImage image, Dimension targetDimension) {
        ColorModel colorModel = image.getColorModel();
        WritableRaster writableRaster = colorModel.createCompatibleWritableRaster(targetDimension.width, targetDimension.height);
        BufferedImage target = new BufferedImage(colorModel, writableRaster, colorModel.isAlphaPremultiplied(), null);
        transferImagePureJava(image, target);
        return target;
    }

    /**
     * 'Transfers' a RenderedImage to a BufferedImage targetColorModel even if the
     * RenderedImage is in a different color space.
     *
     * @param source the source RenderedImage.
     * @param target the target BufferedImage (e.g. with different sizes).
     */
    private static final void transferImage(RenderedImage source, BufferedImage target) {
        ColorModel srcColorModel = source.getColorModel();
        ColorModel targetColorModel = target.getColorModel();

        boolean colorModelEquals = srcColorModel.equals(targetColorModel);
        // The pixel-copy path requires identical models (it throws otherwise); every other case is
        // drawn through Graphics2D, which also converts colors.
        if (colorModelEquals && (srcColorModel.hasAlpha() || (srcColorModel.getNumColorComponents() == 1))) {
            // shortcut
            transferImagePureJava(source, target);
        } else {
            transferImageAWT(source, target);
        }
    }

    private static final void transferImagePureJava(RenderedImage source, BufferedImage target) {
        if (!source.getColorModel().equals(target.getColorModel())) {
            throw new IllegalStateException("BitmapImageUtil.scaleImage() cannot handle different color models");
        }
        var srcRaster = getRenderedImageRaster(source);
        WritableRaster dstRaster = target.getRaster();
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        int dstHeight = target.getHeight();
        int dstWidth = target.getWidth();

        int[] srcXs = new int[dstWidth];
        for (int x = 0; x < dstWidth; x++) {
            // Nearest-neighbour mapping by integer division; srcWidth 10 and dstWidth 4 give
            // source columns 0, 2, 5, 7.
            srcXs[x] = x * srcWidth / dstWidth;
        }

        int[] srcYs = new int[dstHeight];
        for (int y = 0; y < dstHeight; y++) {
            srcYs[y] = y * srcHeight / dstHeight;
        }

        // One sample per band, reused for every pixel.
        int[] pixel = new int [srcRaster.getSampleModel().getNumBands()];
        for (int y = 0; y < dstHeight; y++) {
            int srcY = srcYs[y];
            for (int x = 0; x < dstWidth; x++) {
                int srcX = srcXs[x];
                srcRaster.getPixel(srcX, srcY, pixel);
                dstRaster.setPixel(x, y, pixel);
            }
        }
    }

    /** Converts a bitmap's color space to another one.
     * @param srcImage the image to convert
     * @param targetColorSpace the target color space
     * @return the modified image
     */
    public static final RenderedImage convertColorSpace(RenderedImage srcImage, ColorSpace targetColorSpace) {
        ColorModel srcColorModel = srcImage.getColorModel();
        // Always 8 bits per component; alpha presence, premultiplication and transparency are
        // copied from the source.
        ColorModel dstColorModel = new ComponentColorModel(targetColorSpace, srcColorModel.hasAlpha(),
                    srcColorModel.isAlphaPremultiplied(), srcColorModel.getTransparency(), DataBuffer.TYPE_BYTE);

        return convertColorModel(srcImage, dstColorModel);
    }

    /** Converts a bitmap's color model to another one.
     * @param srcImage the image to convert
     * @param dstColorModel the target color model
     * @return the modified image
     */
    public static final BufferedImage convertColorModel(RenderedImage srcImage, ColorModel dstColorModel) {
        int width = srcImage.getWidth();
        int height = srcImage.getHeight();

        WritableRaster dstRaster = dstColorModel.createCompatibleWritableRaster(width, height);
        BufferedImage result = new BufferedImage(dstColorModel, dstRaster, dstColorModel.isAlphaPremultiplied(), null);
        transferImageAWT(srcImage, result);
        return result;
    }

    private static void transferImageAWT(RenderedImage source, BufferedImage target) {
        // The color space substitution must happen before drawing so AWT converts from the
        // substituted space.
        source = workaroundColorSpaces(source);
        ColorModel targetColorModel = target.getColorModel();
        Graphics2D g2d = target.createGraphics();
        try {
            AffineTransform at = new AffineTransform();
            // Scale factors are the size ratios, e.g. 200 source pixels onto 100 target pixels
            // gives 0.5.
            if (source.getWidth() != target.getWidth() || source.getHeight() != target.getHeight()) {
                double sx = ((double)target.getWidth()) / source.getWidth();
                double sy = ((double)target.getHeight()) / source.getHeight();
                at.scale(sx, sy);
            }
            // A translucent source drawn onto an opaque target is composited over white; without
            // this fill the zero-filled new raster would show through as black.
            if (source.getColorModel().hasAlpha() && !targetColorModel.hasAlpha()) {
                //Remove alpha channel
                g2d.setColor(Color.WHITE);
                g2d.fillRect(0, 0, target.getWidth(), target.getHeight());
            }
            g2d.drawRenderedImage(source, at);
        } finally {
            // Released in finally so the graphics context is freed even when drawing throws.
            g2d.dispose();
        }
    }

    private static RenderedImage workaroundColorSpaces(RenderedImage source) {
        ColorModel srcColorModel = source.getColorModel();
        ColorSpace srcColorSpace = srcColorModel.getColorSpace();
        ColorSpace srcColorSpaceWorkaround = mColorSpaceWorkarounds.workaroundColorSpace(srcColorSpace);
        // Only ComponentColorModels are rebuilt; the transfer type and alpha settings are kept so
        // the existing raster stays compatible with the new model.
        if (srcColorModel instanceof ComponentColorModel && srcColorSpaceWorkaround != srcColorSpace) {
            ColorModel srcColorModelWorkaround = new ComponentColorModel(srcColorSpaceWorkaround,
                    srcColorModel.hasAlpha(),
                    srcColorModel.isAlphaPremultiplied(),
                    srcColorModel.getTransparency(),
                    srcColorModel.getTransferType());
            // The pixel data is reused; only the color space attached to it changes.
            WritableRaster raster = toWritableRaster(getRenderedImageRaster(source));
            return new BufferedImage(srcColorModelWorkaround, raster, srcColorModel.isAlphaPremultiplied(), null);
        } else {
            return source;
        }
    }

    /**
     * Flip an image vertically.
     * @param image image to flip
     * @return flipped image
     */
    public static final RenderedImage flipVertical(RenderedImage image) {
        ColorModel colorModel = image.getColorModel();
        Raster srcRaster = getRenderedImageRaster(image);
        int dstHeight = image.getHeight();
        int dstWidth = image.getWidth();
        WritableRaster dstRaster = colorModel.createCompatibleWritableRaster(dstWidth, dstHeight);

        // The first pixel read sizes the reusable sample buffer, so an image with no pixels fails
        // here.
        int[] pixel = srcRaster.getPixel(0, 0, (int[]) null);
        for (int y = 0; y < dstHeight; y++) {
            for (int x = 0; x < dstWidth; x++) {
                srcRaster.getPixel(x, y, pixel);
                int yy = y;
                int xx = x;
                // Row y goes to row h - 1 - y; with height 4, row 0 becomes row 3.
                dstRaster.setPixel(xx, (dstHeight - yy - 1), pixel);
            }
        }
        return new BufferedImage(colorModel, dstRaster, colorModel.isAlphaPremultiplied(), null);        
    }

    /** Get the image raster even if the RenderedImage is not a BufferedImage.
     * @param image image with which to work
     * @return image raster
     */
    public static Raster getRenderedImageRaster(RenderedImage image) {
        // A BufferedImage's own raster is returned, so writes to it change the image.
        if (image instanceof BufferedImage) {
            return ((BufferedImage) image).getRaster();
        } else {
            return image.getData();
        }
    }

    /** Converts a raster to a (if needed new) WritableRaster instance.
     * @param raster the raster to convert
     * @return a new writable raster or the original raster if it is already an instance of WritableRaster. 
     */
    public static WritableRaster toWritableRaster(Raster raster) {
        if (raster instanceof WritableRaster) {
            return (WritableRaster) raster;
        } else {
            // The new raster shares the source's data buffer and keeps its sample model
            // translation.
            return WritableRaster.createWritableRaster(raster.getSampleModel(), raster.getDataBuffer(),
                    new Point(raster.getSampleModelTranslateX(), raster.getSampleModelTranslateY()));
        }
    }

    /**
     * Rotate an image 180 degrees.
     * @param image image with which to work
     * @return rotated image
     */
    public static final RenderedImage rotate180(RenderedImage image) {
        ColorModel colorModel = image.getColorModel();
        Raster srcRaster = getRenderedImageRaster(image);
        int dstHeight = image.getHeight();
        int dstWidth = image.getWidth();
        WritableRaster dstRaster = colorModel.createCompatibleWritableRaster(dstWidth, dstHeight);

        int[] pixel = srcRaster.getPixel(0, 0, (int[]) null);
        for (int y = 0; y < dstHeight; y++) {
            for (int x = 0; x < dstWidth; x++) {
                srcRaster.getPixel(x, y, pixel);
                // Both axes are mirrored; with width 5, column 0 becomes column 4.
                int xx = dstWidth - x - 1;
                int yy = dstHeight - y - 1;
                dstRaster.setPixel(xx, yy, pixel);
            }
        }
        return new BufferedImage(colorModel, dstRaster, colorModel.isAlphaPremultiplied(), null);
    }

    /**
     * Rotate an image clockwise.
     * @param image image with which to work
     * @return rotated image
     */
    public static final RenderedImage rotateCW(RenderedImage image) {
        ColorModel colorModel = image.getColorModel();
        Raster srcRaster = getRenderedImageRaster(image);
        int srcHeight = image.getHeight();
        int srcWidth = image.getWidth();
        // Width and height are swapped for the quarter turn.
        WritableRaster dstRaster = colorModel.createCompatibleWritableRaster(srcHeight, srcWidth);

        int[] pixel = srcRaster.getPixel(0, 0, (int[]) null);
        for (int x = 0; x < srcWidth; x++) {
            for (int y = 0; y < srcHeight; y++) {
                srcRaster.getPixel(x, y, pixel);
                // Source (x, y) goes to (h - 1 - y, x); in a 2-wide, 3-tall image the top-left
                // pixel ends up at (2, 0), the top-right corner.
                int xx = srcHeight - 1 - y;
                int yy = x;
                dstRaster.setPixel(xx, yy, pixel);
            }
        }
        return new BufferedImage(colorModel, dstRaster, colorModel.isAlphaPremultiplied(), null);
    }

    /**
     * Rotate an image counter-clockwise.
     * @param image image with which to work
     * @return rotated image
     */
    public static final RenderedImage rotateCCW(RenderedImage image) {
        ColorModel colorModel = image.getColorModel();
        Raster srcRaster = getRenderedImageRaster(image);
        int srcHeight = image.getHeight();
        int srcWidth = image.getWidth();
        WritableRaster dstRaster = colorModel.createCompatibleWritableRaster(srcHeight, srcWidth);

        int[] pixel = srcRaster.getPixel(0, 0, (int[]) null);
        for (int x = 0; x < srcWidth; x++) {
            for (int y = 0; y < srcHeight; y++) {
                srcRaster.getPixel(x, y, pixel);
                // Source (x, y) goes to (y, w - 1 - x); with width 2 the top-left pixel ends up at
                // (0, 1), the bottom-left corner.
                int xx = y;
                int yy = srcWidth - 1 - x;
                dstRaster.setPixel(xx, yy, pixel);
            }
        }
        return new BufferedImage(colorModel, dstRaster, colorModel.isAlphaPremultiplied(), null);
    }

    // Writes bytes sequentially into the buffer; rows get no extra padding from this class because
    // endLine does nothing.
    private static class ImageEncodingOutputDataBufferByte implements ImageEncodingHelper.ImageEncodingOutput
    {

        private final DataBufferByte mDataBuffer;
        private int index = 0;

        public ImageEncodingOutputDataBufferByte(DataBufferByte dataBuffer) {
            mDataBuffer = dataBuffer;
        }

        @Override
        public void writeByte(int value) throws IOException {
            // DataBufferByte keeps only the low 8 bits of the value; writing past the buffer size
            // throws.
            mDataBuffer.setElem(index++, value);
        }

        @Override
        public void endLine() throws IOException {
            //nop
        }

    }

}
