/*
 * Smooths a packed RGB IntMatrix in place with a 1-2-1 kernel, first along every row and then
 * along every column, which approximates a 3x3 kernel. Each line is blurred into a shared scratch
 * buffer and then copied back, so every output uses unblurred neighbours. At both ends of a line,
 * the edge pixel stands in for the missing neighbour.
 */
package de.dorrevia.mtext.imagediff.internal.filter.rgb;

import de.dorrevia.mtext.imagediff.internal.IntMatrix;

/**
 * Applies a 1D separated small 3x1 or 1x3 simplified blur kernel (1, 2, 1).
 */
public class SmallBlurRGB {

  private SmallBlurRGB() {
  }

  public static void calculate(IntMatrix image) {

    int width = image.mWidth;
    int height = image.mHeight;
    // One buffer serves both rows and columns, so it is sized for the longer of the two.
    int[] tmp = new int[Math.max(width, height)];
    for (int y = 0; y < height; y++)
      blur1D(image.mData, y * width, 1, width, tmp);
    for (int x = 0; x < width; x++)
      blur1D(image.mData, x, width, height, tmp);
  }

  private static void blur1D(int[] image, int start, int step, int count, int[] tmp) {

    int index = start;
    // The first pixel serves as its own left neighbour.
    tmp[0] = blurPixels(image[index], image[index], image[index + step]);
    index += step;
    for (int i = 1; i < count - 1; i++) {
      tmp[i] = blurPixels(image[index - step], image[index], image[index + step]);
      index += step;
    }
    // index now points at the last pixel, which serves as its own right neighbour.
    tmp[count - 1] = blurPixels(image[index - step], image[index], image[index]);

    // Copy back only after the whole line is computed, so later outputs never read blurred values.
    index = start;
    for (int i = 0; i < count; i++) {
      image[index] = tmp[i];
      index += step;
    }
  }

  private static int blurPixels(int rgbA, int rgbB, int rgbC) {

    int redA = rgbA >>> 16 & 0xFF;
    int greenA = rgbA >>> 8 & 0xFF;
    int blueA = rgbA & 0xFF;

    int redB = rgbB >>> 16 & 0xFF;
    int greenB = rgbB >>> 8 & 0xFF;
    int blueB = rgbB & 0xFF;

    int redC = rgbC >>> 16 & 0xFF;
    int greenC = rgbC >>> 8 & 0xFF;
    int blueC = rgbC & 0xFF;

    // 3x1:
    // 1 2 1

    int red = (redA + 2 * redB + redC) / 4;
    int green = (greenA + 2 * greenB + greenC) / 4;
    int blue = (blueA + 2 * blueB + blueC) / 4;

    // Division truncates, e.g. channels 0, 255, 255 give 765 / 4 = 191; alpha is forced opaque.
    return 0xFF000000 | red << 16 | green << 8 | blue;
  }
}
