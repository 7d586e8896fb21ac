/*
 * Converts BufferedImages between pixel formats and tests indexed palettes for gray or
 * black-and-white content. The formats covered are RGB/ARGB to gray, gray/RGB to 1-bit, two-colour
 * images to two-entry palettes, and separation or indexed images to RGB or smaller palettes. Each
 * conversion builds an ImageConverter subclass whose convert method creates the target raster,
 * passes every pixel through convertPixel and then wraps the raster in an image. Colour-collecting
 * converters fill palette slots during that pass and build the real colour model only afterwards,
 * so each instance serves one image. convertImage picks a conversion from the requested ImageMode
 * and the source type, and returns the source unchanged when none applies or a converter throws
 * UnsupportedOperationException.
 */
package org.apache.fop.render.pdf.common;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlgraphics.java2d.color.DeviceGrayColorSpace;

/**
 * Utility methods for the conversion of images.
 */
public class ImageConverterTool {
    
    /** logging instance */
    protected static final Log LOG = LogFactory.getLog(ImageConverterTool.class);
    
    /**
     * Single-band, opaque 8-bit gray model; convertRGBtoGray writes one sample per pixel into a
     * raster made from it.
     */
    private static final ColorModel COLOR_MODEL_FLAT_GRAY
                    = new ComponentColorModel(DeviceGrayColorSpace.getInstance(),
                                        new int[] {8}, false, false, ComponentColorModel.OPAQUE,
                                        DataBuffer.TYPE_BYTE);

    /**
     * Two 8-bit bands, gray then alpha, with non-premultiplied alpha, so convertARGBtoGray can
     * copy the source alpha sample unchanged into band 1.
     */
    private static final ColorModel COLOR_MODEL_FLAT_GRAY_ALPHA
                    = new ComponentColorModel(DeviceGrayColorSpace.getInstance(),
                                        new int[] {8, 8}, true, false, ComponentColorModel.TRANSLUCENT,
                                        DataBuffer.TYPE_BYTE);

    /**
     * Absolute tolerance for colour components in the 0..1 range; the comparison is strict, so a
     * difference of exactly 0.01 counts as different.
     */
    private static final float EQUALITY_TOLERANCE = 0.01f;
    /**
     * A placeholder that only gives RGBtoIndexedImageConverter a 1-bit, two-entry raster layout;
     * its subclasses replace it in getTargetImage with a palette built from the colours they
     * collected.
     */
    private static final ColorModel COLOR_MODEL_DUMMY_BICOLOR = createBinaryColorModel();
    /**
     * Fallback palette colour (black) for a slot that was never filled, for example when every
     * pixel of an ARGB image is transparent.
     */
    private static final int [] DUMMY_RGB_COLOR = {0, 0, 0};

    private static final float[] RGB_BLACK = { 0f, 0f, 0f }; 
    private static final float[] RGB_WHITE = { 1f, 1f, 1f }; 
    

    /**
     * The enumeration of supported image types.
     */
    public enum ImageMode {
        /** keep original image type */
        ORIGINAL,
        /** full color image (24 bit/pixel) */
        RGB,
        /** only grayish shades (8 bit/pixel) */
        GRAYSCALE,
        /** only two colors (1 bit/pixel) */
        BICOLOR,
        /** only black and white (1 bit/pixel) */
        BLACK_WHITE
    }
    
    // --------- do not instantiate, define only static methods ---------
    private ImageConverterTool() {     
    }
    

    /**
     * The prefered target image mode: an enum of the {@link ImageMode} class.
     * If not set, original image is used.
     */
    public static final RenderingHints.Key KEY_IMAGE_PREFERRED_MODE
        = new RenderingHints.Key(1) {
                // Null is accepted as well as any ImageMode; setRenderingHint treats null as a
                // request to remove the hint.
                public boolean isCompatibleValue(Object val) {
                    return ((val == null) || (val instanceof ImageMode));
                }
            };

    
    /** Sets or removes the value of the given rendering hint */
    public static void setRenderingHint(Graphics2D g2d, RenderingHints.Key key, Object val) {
        // Null cannot simply be stored as the hint value, so the current hints are read, the key
        // is dropped, and the whole set is written back with setRenderingHints.
        if (val == null) {
            RenderingHints hints = g2d.getRenderingHints();
            hints.remove(key);
            g2d.setRenderingHints(hints);
        } else {            
            g2d.setRenderingHint(key, val);
        }
    }

    
    /**
     * @return Returns true, if the mapping of indexed colors to RGB 
     * contains just black and white values.
     * This basicly indicates that it could be mapped to bicolor 
     * indexed black plus white. 
     * Note, that  in case of error, this method is conservative and 
     * returns false.
     */
    public static boolean isBlackAndWhite(IndexedColorSpaceAdapter csAdapter) {        
        // Only palette entries 0 and 1 are checked, and each must be near black or near white; two
        // identical entries, for example both black, still return true.
        try {
            float[] rgbValue0 = csAdapter.toRGB(0);
            float[] rgbValue1 = csAdapter.toRGB(1);
            return (isAlmostSame(rgbValue0, RGB_BLACK) || isAlmostSame(rgbValue0, RGB_WHITE))
                    && (isAlmostSame(rgbValue1, RGB_BLACK) || isAlmostSame(rgbValue1, RGB_WHITE));
        } catch (IOException exception) {
            // A failing adapter makes the palette count as not black and white, which keeps
            // callers away from a bicolor mapping.
            return false;
        }        
    }    
    
    /**
     * @param csAdapter color space adapter of the image to be checked
     * @param bitsPerPixel number of bits per pixel
     * @return True if the image with given BPP is grayscale. 
     * BPP is the number of bits per pixel (1, 2, 4 or 8). That means for 1 bit per pixel,
     * only the first two values from the index palette are checked etc.
     */
    public static boolean isGrayscale(IndexedColorSpaceAdapter csAdapter, int bitsPerPixel) {        
        try {
            // Largest index a pixel of this depth can hold, capped by the palette's own last
            // index; for 4 bits per pixel and a palette with maxIndex 5, only entries 0..5 are
            // tested, not 0..15.
            int maxValue = (int)Math.round(Math.pow(2, bitsPerPixel)) - 1;        
            int maxIndex = Math.min(maxValue, csAdapter.maxIndex());
            for (int index = 0; index <= maxIndex; index++) {
                float[] rgb = csAdapter.toRGB(index);
                // One non-gray entry in the reachable range is enough to reject the whole palette.
                if (!isGrayscale(rgb)) {
                    return false;
                }
            }
            return true;
        } catch (IOException exception) {
            return false;
        }
    }
    
    private static boolean isGrayscale(float[] rgb) {
        // Red is compared with green and with blue, but green is never compared with blue, so
        // those two may differ by almost twice the tolerance.
        return isAlmostEquals(rgb[0], rgb[1]) && isAlmostEquals(rgb[0], rgb[2]);
    }
    
    private static boolean isAlmostSame(float[] compsA, float[] compsB) {
        // The reference check also makes two null arrays count as the same.
        if (compsA == compsB) {
            return true;
        }
        
        if ((compsA == null) || (compsB == null)) {
            return false;
        }
        
        if (compsA.length != compsB.length) {
            return false;
        }
        
        for (int index = 0; index < compsA.length; index++) {
            if (!isAlmostEquals(compsA[index], compsB[index])) {
                return false;
            }                        
        }
        return true;        
    }
       
    /**
     * Works on the difference so that the check is symmetric; for example 0.500 and 0.509 pass,
     * while 0.50 and 0.51 fail.
     */
    private static boolean isAlmostEquals(float valueA, float valueB) {
        float dif = valueA - valueB;
        return (-EQUALITY_TOLERANCE < dif) && (dif < EQUALITY_TOLERANCE);
    }

    /**
     * Converts the image to a given image mode.
     * If the source image is not buffered image, original is returned.
     */
    public static Image convertImage(Image image, ImageMode targetImageMode) {
        
        // Only BufferedImage rasters can be read pixel by pixel here; any other Image is returned
        // as the same instance.
        return (image instanceof BufferedImage)
                ? convertImage((BufferedImage) image, targetImageMode) : image;
    }
    
    /**
     * Converts the image to a given image mode.
     */
    public static BufferedImage convertImage(BufferedImage bimg, ImageMode targetImageMode) {
        // Null and ORIGINAL both mean no conversion, and the caller gets the very same object
        // back.
        if ((targetImageMode == null) || (targetImageMode == ImageMode.ORIGINAL)) {
            return bimg;
        }
        
        try {        
            // Dispatch uses the exact BufferedImage type constant, so an equivalent layout
            // reported as TYPE_CUSTOM or another type falls through to the unchanged image.
            int type = bimg.getType();
            switch (targetImageMode) {
                case RGB:
                    // RGB mode never converts anything; the image is returned as it is.
                    break;
                case GRAYSCALE:
                    if (type == BufferedImage.TYPE_INT_RGB) {
                        return convertRGBtoGray(bimg);
                    } else if (type == BufferedImage.TYPE_INT_ARGB) {
                        return convertARGBtoGray(bimg);
                    }
                    break;
                case BLACK_WHITE:
                    if (type == BufferedImage.TYPE_BYTE_GRAY) {
                        return convertGrayToBW(bimg); 
                    } else if (type == BufferedImage.TYPE_INT_RGB) {
                        return convertRGBtoBW(bimg);
                    } else if (type == BufferedImage.TYPE_INT_ARGB) {
                        // For ARGB, black and white mode uses the bicolor path: this keeps the
                        // single opaque colour and transparency instead of thresholding
                        // brightness.
                        return convertARGBtoBicolor(bimg);
                    }
                    break;
                case BICOLOR:
                    if (type == BufferedImage.TYPE_INT_RGB) {
                        return convertRGBtoBicolor(bimg);
                    } else if (type == BufferedImage.TYPE_INT_ARGB) {
                        return convertARGBtoBicolor(bimg);
                    }
                    break;
                default:
                    break;
                }
            return bimg;
        } catch (UnsupportedOperationException exception) {
            LOG.info("Image from PDF Box 2 could not be converted back - original is used.", exception);
            return bimg;
        }
    }

    
    /**
     * Converts separated images (from PDF Box 2) to RGB images.
     */
    public static BufferedImage convertSeparationToRGB(BufferedImage src) {
        // A fresh converter is needed because it fills its 256-entry lookup tables from this
        // image's colour model.
        ImageConverter converter = new SeparationToRGBImageConverter();
        return converter.convert(src);
    }

    /**
     * Converts indexed images to indexed image with
     * lesser number of colors.
     */
    public static BufferedImage convertIndexedToIndexed(
            BufferedImage src, int maxColors) {
        // The target palette is derived from src, so the converter is built for this one image;
        // more than 256 colours throws IllegalArgumentException, which is not caught here.
        ImageConverter converter = new IndexedToIndexedImageConverter(src, maxColors);
        return converter.convert(src);
    }
        
    //============= Conversion methods ================================
    
    // Conversion TYPE_INT_RGB (24 bpp, RGB) to 8 bit gray.
    private static BufferedImage convertRGBtoGray(BufferedImage src) {
        ImageConverter converter = new ColorModelImageConverter(3, 1, COLOR_MODEL_FLAT_GRAY) {
            @Override
            public void convertPixel(int[] sourcePixel, int[] targetPixel) {
                // Each TYPE_INT_RGB pixel arrives as three 0..255 samples and becomes one 0..255
                // gray sample.
                targetPixel[0] = pixelRGBtoGray(
                        sourcePixel[0], sourcePixel[1], sourcePixel[2]);
            }
        };
        return converter.convert(src);
    }

    // Conversion TYPE_INT_ARGB (24+8 bpp)) to 16 bit gray+alpha .
    private static BufferedImage convertARGBtoGray(BufferedImage src) {
        ImageConverter converter = new ColorModelImageConverter(4, 2, COLOR_MODEL_FLAT_GRAY_ALPHA) {
            @Override
            public void convertPixel(int[] sourcePixel, int[] targetPixel) {
                targetPixel[0] = pixelRGBtoGray(
                        sourcePixel[0], sourcePixel[1], sourcePixel[2]);
                // Alpha is carried over as is; only the colour bands are reduced.
                targetPixel[1] = sourcePixel[3];
            }
        };
        return converter.convert(src);
    }

    // Conversion TYPE_INT_RGB (24 bpp, RGB) to 1 bit gray.
    private static BufferedImage convertRGBtoBW(BufferedImage src) {
        ImageConverter converter = new ImageTypeImageConverter(3, 1, BufferedImage.TYPE_BYTE_BINARY) {
            @Override
            public void convertPixel(int[] sourcePixel, int[] targetPixel) {
                int gray = pixelRGBtoGray(
                    sourcePixel[0], sourcePixel[1], sourcePixel[2]);
                // Gray first, then a fixed threshold; TYPE_BYTE_BINARY's default palette maps 0 to
                // black and 1 to white.
                targetPixel[0] = pixelGrayToBW(gray);
            }
        };
        return converter.convert(src);
    }

    // Conversion TYPE_INT_ARGB (24+8 bpp)) to 1 bit black, white + transparent pixels.
    private static BufferedImage convertARGBtoBicolor(BufferedImage src) {
        ImageConverter converter = new TransparentRGBtoBicolorImageConverter();
        return converter.convert(src);
    }

    // Conversion TYPE_INT_RGB (24 bpp, RGB) to Bicolor (indexed with 1 bit/pixel).
    // It is necessary, that the source image contains max. 2 colors.
    private static BufferedImage convertRGBtoBicolor(BufferedImage src) {
        ImageConverter converter = new RGBtoBicolorImageConverter();
        return converter.convert(src);
    }

    // Conversion TYPE_BYTE_GRAY (8 bpp) to 1 bit gray.
    private static BufferedImage convertGrayToBW(BufferedImage src) {
        ImageConverter converter = new ImageTypeImageConverter(1, 1, BufferedImage.TYPE_BYTE_BINARY) {
            @Override
            public void convertPixel(int[] sourcePixel, int[] targetPixel) {
                // A TYPE_BYTE_GRAY raster yields a single 0..255 sample, so only the threshold
                // step is needed.
                targetPixel[0] = pixelGrayToBW(sourcePixel[0]);
            }
        };
        return converter.convert(src);
    }
    
    //=========== Individual pixel conversions ====================
    
    // Transforms RGB pixels to a gray value; using "NTSC conversion formula".
    private static int pixelRGBtoGray(int valueR, int valueG, int valueB) {
        // Weights add up to 1000 and integer division truncates, keeping the result within 0..255;
        // for example pure red (255,0,0) gives 76245 / 1000 = 76, and white gives 255.
        return (valueR * 299 + valueG * 587 + valueB * 114) / 1000;
    }

    // Converts gray pixel (0..255) to black/white.
    private static int pixelGrayToBW(int valueGray) {
        // Values 0..127 become 0 (black) and 128..255 become 1 (white).
        return (valueGray > 127) ? 1 : 0;
    }

    
    //========= Indexed colors related ==========================

    // Creates index color model for bicolor (1 bit/pixel).
    private static IndexColorModel createBinaryColorModel() {
        byte[] bwValue = { (byte) 0xFF, (byte) 0 };
        // Index 0 is white and index 1 is black; the same array serves all three channels because
        // both entries are gray.
        return new IndexColorModel(1, 2, bwValue, bwValue, bwValue);
    }

    // Creates index color model for bicolor (1 bit/pixel).
    private static IndexColorModel createBinaryColorModel(int[] colorValue) {
        int[] color = (colorValue == null) ? DUMMY_RGB_COLOR : colorValue;
        // Index 0 is white but is declared transparent by the trailing argument 0, and index 1
        // carries the collected opaque colour; the byte casts keep the low 8 bits of each 0..255
        // value.
        byte[] reds = { (byte)0xFF, (byte) color[0] };
        byte[] greens = { (byte)0xFF, (byte) color[1] };
        byte[] blues = { (byte)0xFF, (byte) color[2] };
        return new IndexColorModel(1, 2, reds, greens, blues, 0);
    }

    // Creates index color model for bicolor (1 bit/pixel).
    private static IndexColorModel createBinaryColorModel(
                int[] colorValue1, int[] colorValue2) {
        // Palette order follows the order in which colours were first met during the scan, so
        // index 0 is the colour of the top-left pixel.
        int[] color1 = (colorValue1 == null) ? DUMMY_RGB_COLOR : colorValue1;
        int[] color2 = (colorValue2 == null) ? DUMMY_RGB_COLOR : colorValue2;
        byte[] reds = { (byte) color1[0], (byte) color2[0] };
        byte[] greens = { (byte) color1[1], (byte) color2[1] };
        byte[] blues = { (byte) color1[2], (byte) color2[2] };
        return new IndexColorModel(1, 2, reds, greens, blues);
    }

    //============= Internal converter implementation ===================
    
    private abstract static class ImageConverter {
        
        /**
         * Number of samples per source pixel; it sizes the array that Raster.getPixel fills and
         * must match the source raster's band count.
         */
        private int mSourcePixelSize;
        
        /**
         * Number of samples written per target pixel; it must match the band count of the raster
         * from prepareTargetRaster.
         */
        private int mTargetPixelSize;

        private ImageConverter(int sourcePixelSize, int targetPixelSize) {
            mSourcePixelSize = sourcePixelSize;
            mTargetPixelSize = targetPixelSize;
        }

        public BufferedImage convert(BufferedImage src) {
            
            int sizeX = src.getWidth();
            int sizeY = src.getHeight();
            Raster sourceData = src.getRaster(); 
            // The raster is created before the pixel loop and only wrapped afterwards, so
            // subclasses may keep state between prepareTargetRaster and getTargetImage.
            WritableRaster targetData = prepareTargetRaster(sizeX, sizeY);
            // Both pixel arrays are reused for every pixel, so convertPixel must overwrite each
            // target sample on every call.
            int[] sourcePixel = new int[mSourcePixelSize]; 
            int[] targetPixel = new int[mTargetPixelSize];
            // Rows are scanned top to bottom and left to right; the colour-collecting converters
            // depend on this order to assign palette indices.
            for (int y = 0; y < sizeY; y++) {
                for (int x = 0; x < sizeX; x++) {
                    sourceData.getPixel(x, y, sourcePixel);
                    convertPixel(sourcePixel, targetPixel);
                    targetData.setPixel(x, y, targetPixel);
                }
            }
            return getTargetImage(targetData);
        }

        public abstract WritableRaster prepareTargetRaster(int sizeX, int sizeY); 
        
        public abstract BufferedImage getTargetImage(WritableRaster convertedRaster);

        public abstract void convertPixel(int[] sourcePixel, int[] targetPixel);
        
    }

    private abstract static class ColorModelImageConverter extends ImageConverter {

        protected ColorModel mTargetColorModel;
        
        private ColorModelImageConverter(int sourcePixelSize,
                                         int targetPixelSize,
                                         ColorModel targetColorModel) {
            super(sourcePixelSize, targetPixelSize);
            this.mTargetColorModel = targetColorModel;
        }

        @Override
        public WritableRaster prepareTargetRaster(int sizeX, int sizeY) { 
            return mTargetColorModel.createCompatibleWritableRaster(sizeX, sizeY);
        }
        
        @Override
        public BufferedImage getTargetImage(WritableRaster convertedRaster) {
            // Non-premultiplied, with no properties; the raster must come from the same colour
            // model, which prepareTargetRaster ensures.
            return new BufferedImage(mTargetColorModel, convertedRaster, false, null);
        }        
    }

    private static class IndexedToIndexedImageConverter extends ColorModelImageConverter {
        private IndexedToIndexedImageConverter(BufferedImage src, int numColors) { 
            // Pixels keep their index values; only the colour model changes to a smaller palette
            // with numColors entries.
            super(1, 1, prepareTargetColorModel(src, numColors));
        }

        /**
         * For each index below numColors, the source colour model and colour space give that
         * entry's RGB; each component is scaled by 255 and truncated, so 0.5 becomes 127.
         */
        private static ColorModel prepareTargetColorModel(BufferedImage src, int numColors) {
            ColorModel srcColorModel = src.getColorModel();
            ColorSpace srcColorSpace = srcColorModel.getColorSpace();
            // A one-byte pixel array, so getNormalizedComponents reads the index as an 8-bit
            // value; index & 0xFF keeps indices up to 255.
            byte pixel[] = new byte[1];
            float normalizedComponents[] = new float[srcColorSpace.getNumComponents()];
            float normalizedRGBComponents[] = new float[3];
            byte[] r = new byte[numColors];
            byte[] g = new byte[numColors];
            byte[] b = new byte[numColors];
            for (int index = 0; index < numColors; index++) {
                pixel[0] = (byte)(index & 0xFF);
                srcColorModel.getNormalizedComponents(pixel, normalizedComponents, 0);
                normalizedRGBComponents = srcColorSpace.toRGB(normalizedComponents);
                r[index] =(byte) ((int)(normalizedRGBComponents[0] * 255f) & 0xFF);
                g[index] =(byte) ((int)(normalizedRGBComponents[1] * 255f) & 0xFF);
                b[index] =(byte) ((int)(normalizedRGBComponents[2] * 255f) & 0xFF);
            }
            return new IndexColorModel(getBitsPerPixel(numColors), numColors, r, g, b);
        }

        private static int getBitsPerPixel(int numColors) {
            if (numColors > 256) {
                throw new IllegalArgumentException(
                "Only images up to 256 colors are supported.");
            }
            // Smallest IndexColorModel depth holding numColors entries: for example 2 gives 1,
            // 3..4 give 2, 5..16 give 4, and 17..256 give 8.
            return (numColors > 16) ? 8 :
                    (numColors >  4) ? 4 :
                    (numColors >  2) ? 2 : 1;
        }
        
        public void convertPixel(int[] sourcePixel, int[] targetPixel) {
            targetPixel[0] = sourcePixel[0];
        }                
    }

    private static class SeparationToRGBImageConverter extends ColorModelImageConverter {

        /**
         * RGB lookup tables indexed by the 8-bit tint sample, filled once per image before the
         * pixel loop.
         */
        private int[] mRedComps = new int[256];
        private int[] mGreenComps = new int[256];
        private int[] mBlueComps = new int[256];
        
        private SeparationToRGBImageConverter() {
            // One tint sample in, three packed 8-bit RGB samples out.
            super(1, 3, new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF));
        }
    
        @Override
        public BufferedImage convert(BufferedImage src) {
            // The tables must be ready before super.convert starts calling convertPixel.
            initializePalette(src);
            return super.convert(src);            
        }
        
        public void convertPixel(int[] sourcePixel, int[] targetPixel) {
            targetPixel[0] = mRedComps[sourcePixel[0]];
            targetPixel[1] = mGreenComps[sourcePixel[0]];
            targetPixel[2] = mBlueComps[sourcePixel[0]];
        }
        
        private void initializePalette(BufferedImage src) {
            ColorModel separModel = src.getColorModel();
            ColorSpace separSpace = separModel.getColorSpace();
            int[] tintComps = new int[1];
            float[] tintNormal = new float[tintComps.length];
            float[] rgbNormal = new float[3];
            int[] rgbComps = new int[3];
            for (int index = 0; index <= 0xFF; index++) {
                tintComps[0] = index;
                // Maps the integer tint 0..255 to the colour model's normalized range before the
                // colour space converts it to RGB.
                separModel.getNormalizedComponents(tintComps, 0, tintNormal, 0);
                rgbNormal = separSpace.toRGB(tintNormal);
                // The target DirectColorModel turns normalized RGB back into 0..255 integers, so
                // the tables hold ready-to-write samples.
                mTargetColorModel.getUnnormalizedComponents(rgbNormal, 0, rgbComps, 0);
                mRedComps[index] = rgbComps[0] & 0xFF;
                mGreenComps[index] = rgbComps[1] & 0xFF;
                mBlueComps[index] = rgbComps[2] & 0xFF;
            }
        }        
    }

    private abstract static class RGBtoIndexedImageConverter extends ColorModelImageConverter {

        /**
         * Palette slots filled in order of first appearance; a null slot is still free.
         */
        protected int[][] mColors;
        
        private RGBtoIndexedImageConverter(int sourcePixelSize, int targetPixelSize,
                int colorsNumber) {            
            // The dummy model only sets the raster's layout; the palette is built in
            // getTargetImage after all pixels are seen.
            super(sourcePixelSize, targetPixelSize, COLOR_MODEL_DUMMY_BICOLOR);
            mColors = new int[colorsNumber][];
            Arrays.fill(mColors, null);
        }
 
        // returns index of the color
        protected int getColorIndex(int[] pixelValues) {
            // Linear search: a matching slot returns its index, and the first free slot claims the
            // new colour; for example red, blue, red map to 0, 1, 0, and a third colour throws
            // once both slots are taken.
            for (int index = 0; index < mColors.length; index++) {
                if (mColors[index] == null) {
                    mColors[index] = new int[3];
                    // Only the three colour samples are copied, so an alpha band in pixelValues is
                    // ignored.
                    System.arraycopy(pixelValues, 0, mColors[index], 0, mColors[index].length);
                    return index;
                } else {
                    if ((mColors[index][0] == pixelValues[0])
                            && (mColors[index][1] == pixelValues[1])
                            && (mColors[index][2] == pixelValues[2])) {
                        return index;
                    }
                }
            }
            throw new UnsupportedOperationException(
            "Image can not be converted to indexed image - too many colors found.");
        }        
    }
    
    private static class RGBtoBicolorImageConverter extends RGBtoIndexedImageConverter {
        private RGBtoBicolorImageConverter() {
            // Three RGB samples in, one index out, and at most two colours.
            super(3, 1, 2);
        }
        
        public void convertPixel(int[] sourcePixel, int[] targetPixel) {
            targetPixel[0] = getColorIndex(sourcePixel);            
        }
        
        @Override
        public BufferedImage getTargetImage(WritableRaster convertedRaster) {
            // If the image has a single colour, slot 1 stays null and falls back to black.
            ColorModel colorModel1 = createBinaryColorModel(mColors[0], mColors[1]);
            return new BufferedImage(colorModel1, convertedRaster, false, null);
        }        
    }
    
    private static class TransparentRGBtoBicolorImageConverter extends RGBtoIndexedImageConverter {
        
        private TransparentRGBtoBicolorImageConverter() {
            // Four ARGB samples in and one mask bit out; only one opaque colour may appear.
            super(4, 1, 1);
        }

        public void convertPixel(int[] sourcePixel, int[] targetPixel) {
            targetPixel[0] = alphaToMask(sourcePixel[3]);            
            if (targetPixel[0] > 0) {
                // The returned index is not needed, since all opaque pixels share index 1; the
                // call records the colour and throws on a second distinct one.
                getColorIndex(sourcePixel);
            }
        }
        
        /**
         * Only full transparency or full opacity can map to one bit; any value in between throws,
         * and convertImage then keeps the original.
         */
        private int alphaToMask(int alpha) {
            if (alpha == 0) {
                return 0;
            } else if (alpha == 0xFF) {
                return 1;
            } else {
                throw new UnsupportedOperationException(
                "Alpha channel is not supported for bicolor images (only 1b transparency allowed).");
            }
        }
        
        @Override
        public BufferedImage getTargetImage(WritableRaster convertedRaster) {
            // Index 0 becomes transparent white and index 1 the single opaque colour; if no opaque
            // pixel was found, black is used.
            ColorModel colorModel1 = createBinaryColorModel(mColors[0]);
            return new BufferedImage(colorModel1, convertedRaster, false, null);
        }        
    }    
    
    private abstract static class ImageTypeImageConverter extends ImageConverter {

        private int mImageType;
        /**
         * Holds the image created in prepareTargetRaster so getTargetImage can return it; the
         * raster written by convert belongs to this image.
         */
        private BufferedImage mTargetImage;
        
        private ImageTypeImageConverter(int sourcePixelSize,
                                        int targetPixelSize, int imageType) {
            super(sourcePixelSize, targetPixelSize);
            mImageType = imageType;
        }
        
        @Override
        public WritableRaster prepareTargetRaster(int sizeX, int sizeY) { 
            // Width, height and type come straight from the request; for TYPE_BYTE_BINARY the
            // image brings its default black and white palette.
            mTargetImage = new BufferedImage(sizeX, sizeY, mImageType);
            return mTargetImage.getRaster();
        }
        
        @Override
        public BufferedImage getTargetImage(WritableRaster convertedRaster) {
            return mTargetImage;
        }        
    }

    /**
     * The adapter interface used to get of knowledge of 
     * indexed colorspace rgb map (max index plus values)    
     */
    public interface IndexedColorSpaceAdapter {
        
        /**
         * @return the RGB equivalent array for the input index  
         */
        float[] toRGB(int index) throws IOException;
        
        /**
         * @return the max index allowed for this palette
         */
        int maxIndex() throws IOException;        
    }
}
