package org.apache.fop.render.pdf.common;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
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
 * <p>External API for image colorcode conversion tools.</p>
 */
public class ImageConverterTool {
   protected static final Log LOG = LogFactory.getLog(ImageConverterTool.class);

   /**
    * One 8-bit gray sample, no alpha, opaque transparency (1), byte data (0).
    */
   private static final ColorModel COLOR_MODEL_FLAT_GRAY = new ComponentColorModel(DeviceGrayColorSpace.getInstance(), new int[]{8}, false, false, 1, 0x00);

   /**
    * A gray sample followed by an alpha sample, both 8-bit and not premultiplied. It uses
    * translucent transparency (3) and byte data (0), matching the [gray, alpha] order written in
    * convertARGBtoGray.
    */
   private static final ColorModel COLOR_MODEL_FLAT_GRAY_ALPHA = new ComponentColorModel(DeviceGrayColorSpace.getInstance(), new int[]{8, 8}, true, false, 3, 0x00);

   private static final float EQUALITY_TOLERANCE = 0.01f;

   private static final ColorModel COLOR_MODEL_DUMMY_BICOLOR = createBinaryColorModel();

   /**
    * A new int[3] holds 0,0,0, so a palette slot that was never filled becomes black.
    */
   private static final int[] DUMMY_RGB_COLOR = new int[3];

   private static final float[] RGB_BLACK = {0.0f, 0.0f, 0.0f};

   private static final float[] RGB_WHITE = {1.0f, 1.0f, 1.0f};

   /**
    * Image mode to be used for final image including color depth and color scheme
    */
   public enum ImageMode {
      /**
       * Original type of the image
       */
      ORIGINAL,
      /**
       * RGB color scheme
       */
      RGB,
      /**
       * GRAYSCALE color scheme
       */
      GRAYSCALE,
      /**
       * Two-color mode
       */
      BICOLOR,
      /**
       * Black and white mode
       */
      BLACK_WHITE,
   }

   /**
    * Image preferred color mode to be used for image of unknown color model
    */
   public static final RenderingHints.Key KEY_IMAGE_PREFERRED_MODE = new RenderingHints.Key(1) {
      @Override
      public boolean isCompatibleValue(Object val) {
         // Null is accepted so that setRenderingHint can be called with null to remove the hint.
         if (val != null) {
            if (!(val instanceof ImageMode)) {
               return false;
            }
         }
         return true;
      }
   };

   private ImageConverterTool() {
   }

   /**
    * Sets <code>Graphics2D</code> rendering hint or removes it if val is null.
    *
    * @param graphics2D Graphics2D to be updated
    * @param key        rendering hint key to be used
    * @param val        rendering hint value to be used (null == remove)
    */
   public static void setRenderingHint(Graphics2D graphics2D, RenderingHints.Key key, Object val) {
      // setRenderingHints replaces every hint. The full set minus this key is written back, and
      // the other hints keep their values.
      if (val == null) {
         RenderingHints renderingHints = graphics2D.getRenderingHints();
         renderingHints.remove(key);
         graphics2D.setRenderingHints(renderingHints);
      } else {
         graphics2D.setRenderingHint(key, val);
      }
   }

   /**
    * Checks if indexed color model color components are black and white (0,0,0 and 1,1,1)
    *
    * @param pdinx color model
    * @return returns true if color model is black and white
    */
   public static boolean isBlackAndWhite(IndexedColorSpaceAdapter pdinx) {
      try {
         // Only indices 0 and 1 are checked. Each must be black or white within the tolerance, so
         // two blacks also count. A read failure gives false.
         float[] red = pdinx.toRGB(0);
         float[] blue = pdinx.toRGB(1);
         if ((isAlmostSame(red, RGB_BLACK) || isAlmostSame(red, RGB_WHITE)) && (isAlmostSame(blue, RGB_BLACK) || isAlmostSame(blue, RGB_WHITE))) {
            return true;
         } else {
            return false;
         }
      } catch (IOException except) {
         return false;
      }
   }

   /**
    * Check if indexed color model color components are all grey
    *
    * @param pdinx         adapter to color model to be tested
    * @param bitsPerPixel  color model bitsPerPixel setting
    * @return returns true if whole color model is grayscale
    */
   public static boolean isGrayscale(IndexedColorSpaceAdapter pdinx, int bitsPerPixel) {
      try {
         // For example, bitsPerPixel 8 gives 255. The smaller of that and maxIndex is checked,
         // with both ends inclusive. If maxIndex is negative, nothing is checked and the result is
         // true.
         int maxColors = (int) Math.round(Math.pow(2, bitsPerPixel)) - 1;
         int maxIndex = Math.min(maxColors, pdinx.maxIndex());
         for (int index = 0; index <= maxIndex; index++) {
            float[] color = pdinx.toRGB(index);
            if (!isGrayscale(color)) {
               return false;
            }
         }
         return true;
      } catch (IOException except) {
         return false;
      }
   }

   /**
    * Checks if array of float represents RGB grayscale.
    * <p/>
    * All three RGB components must equal by (almost) the same value.
    *
    * @param rgb RGB color as float array
    * @return returns true if color is grayscale RGB
    */
   private static boolean isGrayscale(float[] rgb) {
      // Gray means green and blue each lie within the tolerance of red.
      if (isAlmostEquals(rgb[0], rgb[1]) && isAlmostEquals(rgb[0], rgb[2])) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Compares two float arrays with respect to small differences given
    * by Float calculation rounding.
    *
    * @param a reference array
    * @param b array to be tested
    * @return returns true if both arrays represent same settings (more or less)
    */
   private static boolean isAlmostSame(float[] a, float[] b) {
      // This also treats two null arrays as equal.
      if (a == b) {
         return true;
      }

      if (a == null || b == null) {
         return false;
      }

      int length = a.length;
      if (b.length != length) {
         return false;
      }

      for (int index = 0; index < a.length; index++) {
         if (!isAlmostEquals(a[index], b[index])) {
            return false;
         }
      }
      return true;
   }

   /**
    * Compares two float with respect to small (absolute) differences
    * defined by equality tolerance.
    *
    * @param a reference float
    * @param b float to be tested
    * @return returns true if both floats almost equals
    */
   private static boolean isAlmostEquals(float a, float b) {
      float dif = a - b;
      // The bounds are strict: 0.5 against 0.505 is equal, but a difference of 0.01 or more is
      // not.
      if (-EQUALITY_TOLERANCE < dif && dif < EQUALITY_TOLERANCE) {
         return true;
      }
      return false;
   }

   /**
    * Generic image converter which process any (known JVM supported) image type.
    *
    * @param image             Image to be converted
    * @param targetImageMode   target color mode
    * @return Converted image
    */
   public static Image convertImage(Image image, ImageMode targetImageMode) {
      // Images that are not BufferedImage are returned as they are.
      if (image instanceof BufferedImage) {
         return convertImage((BufferedImage) image, targetImageMode);
      } else {
         return image;
      }
   }

   /**
    * Buffered image converter which process the most used (known JVM supported) image types.
    *
    * @param bufferedImage     Image to be converted
    * @param targetImageMode   target color mode
    * @return Converted image
    */
   public static BufferedImage convertImage(BufferedImage bufferedImage, ImageMode targetImageMode) {
      // Null and ORIGINAL both return the same instance without copying.
      if (targetImageMode == null || targetImageMode == ImageMode.ORIGINAL) {
         return bufferedImage;
      }
      try {
         int imageType = bufferedImage.getType();
         // Only TYPE_INT_RGB, TYPE_INT_ARGB and, for BLACK_WHITE, TYPE_BYTE_GRAY are converted.
         // Every other type and the RGB mode return the input image itself.
         switch (targetImageMode) {
            case GRAYSCALE:
               if (imageType == BufferedImage.TYPE_INT_RGB) {
                  return convertRGBtoGray(bufferedImage);
               } else if (imageType == BufferedImage.TYPE_INT_ARGB) {
                  return convertARGBtoGray(bufferedImage);
               }
               break; // unsupported image type

            case BICOLOR:
               if (imageType == BufferedImage.TYPE_INT_RGB) {
                  return convertRGBtoBicolor(bufferedImage);
               } else if (imageType == BufferedImage.TYPE_INT_ARGB) {
                  return convertARGBtoBicolor(bufferedImage);
               }
               break; // unsupported image type

            case BLACK_WHITE:
               if (imageType == BufferedImage.TYPE_BYTE_GRAY) {
                  return convertGrayToBW(bufferedImage);
               } else if (imageType == BufferedImage.TYPE_INT_RGB) {
                  return convertRGBtoBW(bufferedImage);
               } else if (imageType == BufferedImage.TYPE_INT_ARGB) {
                  // An ARGB image in BLACK_WHITE mode becomes the same one-color transparency mask
                  // as in BICOLOR.
                  return convertARGBtoBicolor(bufferedImage);
               }
               break; // unsupported image type

            default:
               // RGB is kept unchanged
               break;
         }
         return bufferedImage;
      } catch (UnsupportedOperationException except) {
         LOG.info("Image from PDF Box 2 could not be converted back - original is used.", except);
      }
      return bufferedImage;
   }

   /**
    * CMYK image (DeviceN) converter handles special handling when converting
    * PDF devicen CMYK to RGB.
    *
    * @param bufferedImage Image to be converted
    * @return RGB converted image
    */
   public static BufferedImage convertSeparationToRGB(BufferedImage bufferedImage) {
      // A new converter is made per call because its lookup tables belong to one source image.
      ImageConverter separationConverter = new SeparationToRGBImageConverter();
      return separationConverter.convert(bufferedImage);
   }

   /**
    * Indexed to Indexed converter to be used to optimize Indexed color space used in PDF.
    *
    * @param bufferedImage Image to be converted
    * @param targetColors  Number of colors to be used for optimization
    * @return Indexed converted image
    */
   public static BufferedImage convertIndexedToIndexed(BufferedImage bufferedImage, int targetColors) {
      // The target palette is built from this image's color model, so the same image must be
      // passed to convert.
      ImageConverter indexToIndexConverter = new IndexedToIndexedImageConverter(bufferedImage, targetColors);
      return indexToIndexConverter.convert(bufferedImage);
   }

   /**
    * Converts RGB image to Grayscale keeping the same resolution of colors.
    * <p/>
    * The RGB color must be converted to grayscale according to
    * classic RGB -> Gray color reduction algorithm.
    * <p/>
    * Gray color transform := ((R*299)+(G*587)+(B*114))/1000;
    *
    * @param bufferedImage Image to be converted
    * @return Converted grayscale image
    */
   private static BufferedImage convertRGBtoGray(BufferedImage bufferedImage) {
      ImageConverter rgbToGrayConverter =
              new ColorModelImageConverter(3, 1, COLOR_MODEL_FLAT_GRAY) {
                 @Override
                 public void convertPixel(int[] sourcePixel, int[] targetPixel) {
                    targetPixel[0] = pixelRGBtoGray(sourcePixel[0], sourcePixel[1], sourcePixel[2]);
                 }
              };
      return rgbToGrayConverter.convert(bufferedImage);
   }

   /**
    * Converts RGBA image to Grayscale + Alpha keeping the same resolutions of colors.
    * <p/>
    * The RGB color must be converted to grayscale according to
    * classic RGB -> Gray color reduction algorithm.
    * <p/>
    * Gray color transform := ((R*299)+(G*587)+(B*114))/1000;
    *
    * @param bufferedImage Image to be converted
    * @return Converted grayscale image
    */
   private static BufferedImage convertARGBtoGray(BufferedImage bufferedImage) {
      ImageConverter argbToGrayConverter =
              new ColorModelImageConverter(4, 2, COLOR_MODEL_FLAT_GRAY_ALPHA) {
                 @Override
                 public void convertPixel(int[] sourcePixel, int[] targetPixel) {
                    targetPixel[0] = pixelRGBtoGray(sourcePixel[0], sourcePixel[1], sourcePixel[2]);
                    // Alpha passes through unchanged as the second sample.
                    targetPixel[1] = sourcePixel[3];
                 }
              };
      return argbToGrayConverter.convert(bufferedImage);
   }

   /**
    * Converts RGBA image to a two-color image.
    * <p/>
    * Note: The transparency is inverted (transparent is not painted)
    *
    * @param bufferedImage Image to be converted
    * @return Converted B/W image
    */
   private static BufferedImage convertARGBtoBicolor(BufferedImage bufferedImage) {
      ImageConverter argbToBWConverter = new TransparentRGBtoBicolorImageConverter();
      return argbToBWConverter.convert(bufferedImage);
   }

   /**
    * Converts RGB image to black and white.
    * <p/>
    * The RGB color must be converted to grayscale according to
    * classic RGB -> Gray color reduction algorithm.
    * <p/>
    * Color transform := ((R*299)+(G*587)+(B*114))/1000;
    * <p/>
    * If the grey color is lighter than 50% then the new color is white
    * else the new color is black. The exact bw color transform equation is
    * <p/>
    * black/white transform := (((R*299)+(G*587)+(B*114))/1000) > 127 ? 1 : 0;
    *
    * @param bufferedImage Image to be converted
    * @return Converted B/W image
    */
   private static BufferedImage convertRGBtoBW(BufferedImage bufferedImage) {
      ImageConverter rgbToBWConverter = new ImageTypeImageConverter(3, 1, BufferedImage.TYPE_BYTE_BINARY) {
         @Override
         public void convertPixel(int[] sourcePixel, int[] targetPixel) {
            targetPixel[0] = pixelGrayToBW(pixelRGBtoGray(sourcePixel[0], sourcePixel[1], sourcePixel[2]));
         }
      };
      return rgbToBWConverter.convert(bufferedImage);
   }

   /**
    * Converts RGB image to a two-color image using palette (index color model)
    */
   private static BufferedImage convertRGBtoBicolor(BufferedImage bufferedImage) {
      ImageConverter rgbToBicolorConverter = new RGBtoBicolorImageConverter();
      return rgbToBicolorConverter.convert(bufferedImage);
   }

   /**
    * Converts grey image to black and white.
    * <p/>
    * All colors less than 128 are converted to 0 (black) else
    * the colors have the value 1 (white)
    * <p/>
    * Color transform for byte integer <0,255> := ((colorIn > 127) ? 1 : 0)
    *
    * @param bufferedImage  Image to be converted
    * @return Converted B/W image
    */
   private static BufferedImage convertGrayToBW(BufferedImage bufferedImage) {
      ImageConverter grayToBWConverter = new ImageTypeImageConverter(1, 1, BufferedImage.TYPE_BYTE_BINARY) {
         @Override
         public void convertPixel(int[] sourcePixel, int[] targetPixel) {
            targetPixel[0] = pixelGrayToBW(sourcePixel[0]);
         }
      };
      return grayToBWConverter.convert(bufferedImage);
   }

   /**
    * Converting RGB pixel to gray scale according to
    * classic RGB -> Gray color reduction algorithm.
    * <p/>
    * Gray color transform := ((R*299)+(G*587)+(B*114))/1000;
    *
    * @param valueR red pixel component
    * @param valueG green pixel component
    * @param valueB blue pixel component
    * @return grey pixel
    */
   private static int pixelRGBtoGray(int valueR, int valueG, int valueB) {
      // Integer division truncates. For example, R=200, G=100, B=50 gives (59800 + 58700 + 5700) /
      // 1000 = 124. The weights sum to 1000, so inputs in 0..255 stay in 0..255.
      return (valueR * 299 + valueG * 587 + valueB * 114) / 1000;
   }

   /**
    * Converting gray pixel to BW using 50% level as break-even point.
    * <p/>
    * Color transform := ((colorIn > 127) ? 1 : 0)
    *
    * @param valueGray grey pixel
    * @return B/W pixel compatible with binary color model
    */
   private static int pixelGrayToBW(int valueGray) {
      // 127 maps to 0 and 128 maps to 1. In TYPE_BYTE_BINARY, index 0 is black and 1 is white.
      return (valueGray > 127) ? 1 : 0;
   }

   /**
    * Create BW binary color model based on predefined black and white colors
    */
   private static IndexColorModel createBinaryColorModel() {
      // Index 0 is white and index 1 is black. This model is only used to create rasters for the
      // indexed converters.
      byte[] bwValue = new byte[]{(byte) 0xff, (byte) 0x00};
      return new IndexColorModel(1, 2, bwValue, bwValue, bwValue);
   }

   /**
    * Create BW binary color model based on predefined background color and generated foreground
    */
   private static IndexColorModel createBinaryColorModel(int[] foreground) {
      if (foreground == null) {
         foreground = DUMMY_RGB_COLOR;
      }
      byte[] bgred = new byte[]{(byte) 0xff, (byte) foreground[0]};
      byte[] bggreen = new byte[]{(byte) 0xff, (byte) foreground[1]};
      byte[] bgblue = new byte[]{(byte) 0xff, (byte) foreground[2]};
      // Index 0 is white and marked transparent (the last argument), and index 1 is the
      // foreground. So mask value 0 becomes transparent and 1 is painted in the foreground color.
      return new IndexColorModel(1, 2, bgred, bggreen, bgblue, 0);
   }

   /**
    * Create BW binary color model based on generated background and foreground
    */
   private static IndexColorModel createBinaryColorModel(int[] background, int[] foreground) {
      if (background == null) {
         background = DUMMY_RGB_COLOR;
      }
      if (foreground == null) {
         foreground = DUMMY_RGB_COLOR;
      }
      // Index 0 is the first color seen and index 1 the second, matching the indices getColorIndex
      // gave the pixels. This model has no transparent entry.
      byte[] bgred = new byte[]{(byte) background[0], (byte) foreground[0]};
      byte[] bggreen = new byte[]{(byte) background[1], (byte) foreground[1]};
      byte[] bgblue = new byte[]{(byte) background[2], (byte) foreground[2]};
      return new IndexColorModel(1, 2, bgred, bggreen, bgblue);
   }

   /**
    * generic interface to access indexed color model information of image
    */
   public interface IndexedColorSpaceAdapter {
      float[] toRGB(int index) throws IOException;

      int maxIndex() throws IOException;

   }

   // ---------------------------------------------------------------------------------
   // Internal helper classes
   // ---------------------------------------------------------------------------------

   private abstract static class ImageConverter {
      private int mSourcePixelSize;

      private int mTargetPixelSize;

      private ImageConverter(int sourcePixelSize, int targetPixelSize) {
         mSourcePixelSize = sourcePixelSize;
         mTargetPixelSize = targetPixelSize;
      }

      public BufferedImage convert(BufferedImage bufferedImage) {
         // get image size
         int sizeX = bufferedImage.getWidth();
         int sizeY = bufferedImage.getHeight();

         // create raster to be used as base for target image
         Raster sourceData = bufferedImage.getRaster();
         // Must run before the loop. ImageTypeImageConverter creates the target image here, and
         // getTargetImage later depends on it.
         WritableRaster targetData = prepareTargetRaster(sizeX, sizeY);

         // create pixels which are used as tmp value for raster get/set operations
         int[] sourcePixel = new int[mSourcePixelSize];
         int[] targetPixel = new int[mTargetPixelSize];

         // for each image pixel convert coded value from source to target model
         for (int y = 0; y < sizeY; y++) {
            for (int x = 0; x < sizeX; x++) {
               sourceData.getPixel(x, y, sourcePixel);
               convertPixel(sourcePixel, targetPixel);
               targetData.setPixel(x, y, targetPixel);
            }
         }

         // compose final target bufferedImage from converted raster
         return getTargetImage(targetData);
      }

      public abstract WritableRaster prepareTargetRaster(int sizeX, int sizeY);

      public abstract BufferedImage getTargetImage(WritableRaster targetRaster);

      public abstract void convertPixel(int[] sourcePixel, int[] targetPixel);
   }

   private abstract static class ColorModelImageConverter extends ImageConverter {
      protected ColorModel mTargetColorModel;

      private ColorModelImageConverter(int sourcePixelSize, int targetPixelSize, ColorModel targetColorModel) {
         super(sourcePixelSize, targetPixelSize);
         mTargetColorModel = targetColorModel;
      }

      @Override
      public WritableRaster prepareTargetRaster(int sizeX, int sizeY) {
         return mTargetColorModel.createCompatibleWritableRaster(sizeX, sizeY);
      }

      @Override
      public BufferedImage getTargetImage(WritableRaster targetRaster) {
         // The raster holds samples that are not premultiplied, and the image gets no properties.
         return new BufferedImage(mTargetColorModel, targetRaster, false, null);
      }
   }

   private abstract static class ImageTypeImageConverter extends ImageConverter {
      private int mImageType;

      private BufferedImage mTargetImage;

      private ImageTypeImageConverter(int sourcePixelSize, int targetPixelSize, int imageType) {
         super(sourcePixelSize, targetPixelSize);
         mImageType = imageType;
      }

      @Override
      public WritableRaster prepareTargetRaster(int sizeX, int sizeY) {
         // Creates the target image here and keeps it, so getTargetImage can ignore its argument
         // and return this image, whose raster the pixel loop has written. This only works if
         // prepareTargetRaster runs before getTargetImage on the same instance.
         mTargetImage = new BufferedImage(sizeX, sizeY, mImageType);
         return mTargetImage.getRaster();
      }

      @Override
      public BufferedImage getTargetImage(WritableRaster targetRaster) {
         return mTargetImage;
      }
   }

   /**
    * Special converter to handle conversion of images which are DEVICE_N
    * CMYK PDF images. Those image are converted (back) to RGB representation
    * using the fallback mechanisim integrated in the java.awt.color package.
    */
   private static class SeparationToRGBImageConverter extends ColorModelImageConverter {
      private int[] mRedComps = new int[256];

      private int[] mGreenComps = new int[256];

      private int[] mBlueComps = new int[256];

      private SeparationToRGBImageConverter() {
         // setup image converter to convert gray DEVICE_N color into DirectColor RGB model
         super(1, 3, new DirectColorModel(24, 0x00ff0000, 0x0000ff00, 0x000000ff));
      }

      @Override
      public BufferedImage convert(BufferedImage bufferedImage) {
         // setup JAVA AWT image converter ready to handle DEVICE_N CMYK color conversion
         initializePalette(bufferedImage);

         // convert image using normal image converter
         return super.convert(bufferedImage);
      }

      @Override
      public void convertPixel(int[] sourcePixel, int[] targetPixel) {
         // The single source sample is used as a table index, so it must be in 0..255.
         targetPixel[0] = mRedComps[sourcePixel[0]];
         targetPixel[1] = mGreenComps[sourcePixel[0]];
         targetPixel[2] = mBlueComps[sourcePixel[0]];
      }

      /**
       * Creating colorspace ready to convert devicen color to RGB.
       */
      private void initializePalette(BufferedImage bufferedImage) {
         // converter input from java.awt color models
         ColorModel separationModel = bufferedImage.getColorModel();
         ColorSpace separationSpace = separationModel.getColorSpace();

         // helpers to convert value using normalized values
         int[] separationComp = new int[1];
         float[] separationValue = new float[separationComp.length];
         float[] rgbValue = new float[3];
         int[] rgbComp = new int[3];

         // processing all 256 colors to be able to convert temp grayscale color
         for (int color = 0; color <= 255; color++) {
            // convert grayscale temp color into normalized deviceN color space
            separationComp[0] = color;
            // Assumes the source color model has exactly one component per pixel.
            separationModel.getNormalizedComponents(separationComp, 0, separationValue, 0);

            // convert deviceN color into normalized RGB color space
            rgbValue = separationSpace.toRGB(separationValue);

            // convert normalized RGB color into unnormalized RGB values
            mTargetColorModel.getUnnormalizedComponents(rgbValue, 0, rgbComp, 0);

            // storing RGB converter palette for later use in convertPixel
            mRedComps[color] = (rgbComp[0] & 0xff);
            mGreenComps[color] = (rgbComp[1] & 0xff);
            mBlueComps[color] = (rgbComp[2] & 0xff);
         }
      }
   }

   private abstract static class RGBtoIndexedImageConverter extends ColorModelImageConverter {
      protected int[][] mColors;

      private RGBtoIndexedImageConverter(int sourcePixelSize, int targetPixelSize, int targetColors) {
         // The 1-bit dummy model only sizes and shapes the target raster. The real palette is
         // known only after every pixel has been seen, so each subclass builds it in
         // getTargetImage.
         super(sourcePixelSize, targetPixelSize, COLOR_MODEL_DUMMY_BICOLOR);
         mColors = new int[targetColors][];
         Arrays.fill(mColors, null);
      }

      /**
       * Hands out palette slots in first-seen order and compares R, G and B exactly; any fourth
       * (alpha) sample is not compared or stored. For example, with two slots, the first color
       * gets index 0, the next different color gets 1, and a third different color throws.
       */
      protected int getColorIndex(int[] sourcePixel) {
         for (int colorIndex = 0; colorIndex < mColors.length; colorIndex++) {
            if (mColors[colorIndex] == null) {
               mColors[colorIndex] = new int[3];
               System.arraycopy(sourcePixel, 0, mColors[colorIndex], 0, mColors[colorIndex].length);
               return colorIndex;
            } else if (mColors[colorIndex][0] == sourcePixel[0]
                    && mColors[colorIndex][1] == sourcePixel[1]
                    && mColors[colorIndex][2] == sourcePixel[2]) {
               return colorIndex;
            }
         }
         // Converters throw this when the image has too many colors, and convertImage catches it
         // and returns the original image.
         throw new UnsupportedOperationException("Image can not be converted to indexed image - too many colors found.");
      }
   }

   private static class RGBtoBicolorImageConverter extends RGBtoIndexedImageConverter {
      private RGBtoBicolorImageConverter() {
         super(3, 1, 2);
      }

      @Override
      public void convertPixel(int[] sourcePixel, int[] targetPixel) {
         targetPixel[0] = getColorIndex(sourcePixel);
      }

      @Override
      public BufferedImage getTargetImage(WritableRaster targetRaster) {
         // A slot stays null when the image has fewer than two colors, and createBinaryColorModel
         // fills it with 0,0,0.
         ColorModel bicolorModel = createBinaryColorModel(mColors[0], mColors[1]);
         return new BufferedImage(bicolorModel, targetRaster, false, null);
      }
   }

   private static class TransparentRGBtoBicolorImageConverter extends RGBtoIndexedImageConverter {
      private TransparentRGBtoBicolorImageConverter() {
         // Takes four source samples (R, G, B, A) and gives one mask sample. There is a single
         // color slot, so every opaque pixel must have the same RGB.
         super(4, 1, 1);
      }

      @Override
      public void convertPixel(int[] sourcePixel, int[] targetPixel) {
         // The target sample is only a mask: 0 leaves the pixel unpainted, 1 paints it. The color
         // of painted pixels is collected so that they all share one slot, and a second distinct
         // opaque color throws.
         targetPixel[0] = alphaToMask(sourcePixel[3]);
         if (targetPixel[0] > 0) {
            getColorIndex(sourcePixel);
         }
      }

      /**
       * Only fully transparent (0) or fully opaque (255) alpha can be mapped to the mask. Any
       * other value throws, and the caller then keeps the original image.
       */
      private int alphaToMask(int alphaColor) {
         if (alphaColor == 0) {
            return 0;
         } else if (alphaColor == 255) {
            return 1;
         } else {
            // only fully transparent or fully opaque pixels can be mapped to the two-color mask
            throw new UnsupportedOperationException("Alpha channel is not supported for bicolor images (only 1b transparency allowed).");
         }
      }

      @Override
      public BufferedImage getTargetImage(WritableRaster targetRaster) {
         // Slot 0 holds the single opaque color. It is null when every pixel is transparent, and
         // createBinaryColorModel then uses 0,0,0.
         ColorModel bicolorModel = createBinaryColorModel(mColors[0]);
         return new BufferedImage(bicolorModel, targetRaster, false, null);
      }
   }

   private static class IndexedToIndexedImageConverter extends ColorModelImageConverter {
      private IndexedToIndexedImageConverter(BufferedImage bufferedImage, int maxColor) {
         // One index sample in and one out. Pixel indices are copied unchanged, and only the
         // palette is rebuilt as RGB.
         super(1, 1, prepareTargetColorModel(bufferedImage, maxColor));
      }

      private static ColorModel prepareTargetColorModel(BufferedImage bufferedImage, int maxColor) {
         // setup source color model
         ColorModel indexColorModel = bufferedImage.getColorModel();
         ColorSpace baseColorSpace = indexColorModel.getColorSpace();

         // helpers to convert value using normalized values
         byte[] index = new byte[1];
         float[] base = new float[baseColorSpace.getNumComponents()];
         float[] rgb = new float[3];

         // make lists of each color
         byte[] red = new byte[maxColor];
         byte[] green = new byte[maxColor];
         byte[] blue = new byte[maxColor];

         // add color for each index in input colormodel
         for (int color = 0; color < maxColor; color++) {
            // get index color as normalized value
            index[0] = (byte) (color & 0xff);
            indexColorModel.getNormalizedComponents(index, base, 0);

            // convert base color into normalized RGB color space
            rgb = baseColorSpace.toRGB(base);

            // scale normalized RGB color [0.0,1.0] to unnormalized values [0,255]
            red[color] = (byte) ((int) (rgb[0] * 255) & 0xff);
            green[color] = (byte) ((int) (rgb[1] * 255) & 0xff);
            blue[color] = (byte) ((int) (rgb[2] * 255) & 0xff);
         }

         // create new color model with RGB settings
         return new IndexColorModel(getBitsPerPixel(maxColor), maxColor, red, green, blue);
      }

      private static int getBitsPerPixel(int maxColor) {
         if (maxColor > 256) {
            throw new IllegalArgumentException("Only images up to 256 colors are supported.");
         }
         // For example, 2 colors need 1 bit, 3 to 4 need 2, 5 to 16 need 4, and 17 to 256 need 8.
         // A value of 0 or less also gives 1.
         return (maxColor > 16) ? 8 : (maxColor > 4) ? 4 : (maxColor > 2) ? 2 : 1;
      }

      @Override
      public void convertPixel(int[] sourcePixel, int[] targetPixel) {
         targetPixel[0] = sourcePixel[0];
      }
   }

}
