/*
 * Builds a visual diff of two pixel matrices from a caller-supplied per-pixel classifier. build
 * classifies every coordinate of the union size, marking differing rows and columns and writing a
 * byte contour mask. If the sizes match and nothing differs, it returns null. Otherwise it
 * reshapes the mask in place with MinMaxBlur and Contour. It then paints each pixel inside a
 * 16-pixel frame: a blue outline where the mask is set, otherwise a gray mix of both images,
 * tinted green or red for changed pixels. drawBorderMarkers then colors the frame strips of
 * differing rows and columns blue.
 */
package de.dorrevia.mtext.imagediff.internal;

import de.dorrevia.mtext.imagediff.internal.filter.value.Contour;
import de.dorrevia.mtext.imagediff.internal.filter.value.MinMaxBlur;

import java.awt.Color;
import java.awt.image.BufferedImage;

public final class DiffImageBuilder
{
  /**
   * Queried for every coordinate of the union size, even those outside one or both images, and
   * queried again during painting, so it must return the same class for the same coordinates.
   */
  public interface DiffPixelClassifier
  {
    DiffPixelClass getPixelClass(int x, int y);
  }

  public enum DiffPixelClass
  {
    /**
     * This color goes unused, because unmodified pixels are painted with the gray background
     * instead.
     */
    UNMODIFIED(0xffffffff),
    LIGHTER(Color.GREEN.getRGB()),
    DARKER(Color.RED.getRGB());

    public final int mMarkerColor;

    private DiffPixelClass(int markerColor)
    {
      mMarkerColor = markerColor;
    }
  }

  // ----------------------------------------------------------------------------------------

  private static final int BORDER_SIZE = 16;
  /**
   * The tint weight is min(128, 48 + (80 * colorDiff >> 8)); for example colorDiff 0 gives 48 and
   * colorDiff 128 gives 48 + 40 = 88 out of 256.
   */
  private static final int MARKER_AMOUNT_MIN = 32 + 16;
  private static final int MARKER_AMOUNT_SCALE = 32 + 16 + 32;
  private static final int MARKER_COLOR_BORDER = Color.BLUE.getRGB();
  private static final int BORDER_COLOR = Color.WHITE.getRGB();
  private static final int COLOR_OUT = Color.WHITE.getRGB();

  private DiffImageBuilder()
  {
  }

  public static BufferedImage build(IntMatrix expectedImage, IntMatrix actualImage, DiffPixelClassifier diffPixelClassifier)
  {
    // Analyze images. Collect difference data.

    int expectedWidth = expectedImage.mWidth;
    int expectedHeight = expectedImage.mHeight;
    int actualWidth = actualImage.mWidth;
    int actualHeight = actualImage.mHeight;
    int width = Math.max(expectedWidth, actualWidth);
    int height = Math.max(expectedHeight, actualHeight);

    // A size mismatch alone counts as a difference, so an image is returned even when every pixel
    // is classified unmodified.
    boolean isDifferenceFound = expectedWidth != actualWidth || expectedHeight != actualHeight;
    boolean[] isRowDifferent = new boolean[height];
    boolean[] isColumnDifferent = new boolean[width];

    // A cell is 1 where the first pass found a modified pixel and stays 0 elsewhere.
    ByteMatrix contour = new ByteMatrix(width, height);

    // Collect differences between images. Create contour.
    for (int y = 0; y < height; y++)
    {
      for (int x = 0; x < width; x++)
      {
        DiffPixelClass pixelClass = diffPixelClassifier.getPixelClass(x, y);
        if (pixelClass != DiffPixelClass.UNMODIFIED)
        {
          isDifferenceFound = true;
          isRowDifferent[y] = true;
          isColumnDifferent[x] = true;
          contour.set(x, y, 1);
        }
      }
    }

    if (!isDifferenceFound)
    {
      return null;
    }

    // The three calls rewrite contour in place and in this order; afterwards every nonzero cell is
    // painted as the blue outline.
    MinMaxBlur.calculate(contour, 32, 32, MinMaxBlur.MAX);
    MinMaxBlur.calculate(contour, 16, 16, MinMaxBlur.MIN);
    Contour.calculate(contour);

    // Build image and draw.
    BufferedImage diffImage = new BufferedImage(width + 2 * BORDER_SIZE, height + 2 * BORDER_SIZE,
        BufferedImage.TYPE_INT_RGB);
    // Buffered scanline for writing RGB data to output image.
    int[] diffScanline = new int[width];
    // The output is 32 pixels wider and taller than the content, which is drawn offset by
    // BORDER_SIZE on both axes.
    for (int y = 0; y < height; y++)
    {
      for (int x = 0; x < width; x++)
      {
        if (contour.get(x, y) > 0)
        {
          diffScanline[x] = MARKER_COLOR_BORDER;
        }
        else
        {
          // Coordinates beyond an image's bounds count as white for that image.
          int rgbExpected = x < expectedWidth && y < expectedHeight ? expectedImage.get(x, y) : COLOR_OUT;
          int rgbActual = x < actualWidth && y < actualHeight ? actualImage.get(x, y) : COLOR_OUT;
          // grayBackground is the background color (gray mix of both images)
          int grayBackground = IntRGBUtil.toGray(IntRGBUtil.blendHalf(rgbExpected, rgbActual));

          DiffPixelClass pixelClass = diffPixelClassifier.getPixelClass(x, y);
          if (pixelClass == DiffPixelClass.UNMODIFIED)
          {
            diffScanline[x] = grayBackground;
          }
          else
          {
            // Intensity of the per-channel absolute difference; getIntensity ignores the alpha
            // channel.
            int colorDiff = IntRGBUtil.getIntensity(IntRGBUtil.absDifference(rgbActual, rgbExpected, 1));
            int markerAmount = Math.min(128, MARKER_AMOUNT_MIN + (MARKER_AMOUNT_SCALE * colorDiff >> 8));
            // Moves the gray background toward green (LIGHTER) or red (DARKER) by
            // markerAmount/256.
            diffScanline[x] = IntRGBUtil.blend(grayBackground, pixelClass.mMarkerColor, markerAmount);
          }
        }
      }
      // Writes one content row per call into the framed position.
      diffImage.setRGB(BORDER_SIZE, y + BORDER_SIZE, width, 1, diffScanline, 0, width);
    }

    drawBorderMarkers(diffImage, isRowDifferent, isColumnDifferent);

    return diffImage;
  }

  /**
   * Fills the 16-pixel frame. The left and right strips take one color per content row, the top
   * and bottom strips one per content column, and the corners are set to white. Here width and
   * height are the full output size including the frame.
   */
  private static void drawBorderMarkers(BufferedImage diffImage, boolean[] isRowDifferent,
      boolean[] isColumnDifferent)
  {
    int width = diffImage.getWidth();
    int height = diffImage.getHeight();
    // Vertical markers.
    for (int y = 0; y < isRowDifferent.length; y++)
    {
      int color = isRowDifferent[y] ? MARKER_COLOR_BORDER : BORDER_COLOR;
      for (int x = 0; x < BORDER_SIZE; x++)
      {
        // vertical lines of left and right border.
        diffImage.setRGB(x, y + BORDER_SIZE, color);
        // width - 1 - x mirrors the left strip onto the right edge of the output.
        diffImage.setRGB(width - 1 - x, y + BORDER_SIZE, color);
      }
    }
    // Horizontal markers.
    for (int x = 0; x < isColumnDifferent.length; x++)
    {
      int color = isColumnDifferent[x] ? MARKER_COLOR_BORDER : BORDER_COLOR;
      for (int y = 0; y < BORDER_SIZE; y++)
      {
        // horizontal lines of top and bottom border.
        diffImage.setRGB(x + BORDER_SIZE, y, color);
        diffImage.setRGB(x + BORDER_SIZE, height - 1 - y, color);
      }
    }
    // Border.
    for (int y = 0; y < BORDER_SIZE; y++)
    {
      // The marker loops skip the four corner squares, so this is what paints them white instead
      // of leaving them at the image's initial zero color.
      for (int x = 0; x < BORDER_SIZE; x++)
      {
        // corners of the border.
        diffImage.setRGB(x, y, COLOR_OUT);
        diffImage.setRGB(width - 1 - x, y, COLOR_OUT);
        diffImage.setRGB(x, height - 1 - y, COLOR_OUT);
        diffImage.setRGB(width - 1 - x, height - 1 - y, COLOR_OUT);
      }
    }
  }
}
