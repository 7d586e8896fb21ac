/*
 * Dilates or erodes a packed RGB IntMatrix in place. Each channel of each pixel becomes the
 * maximum or minimum of that channel over a (2*radiusX+1) by (2*radiusY+1) rectangle clipped to
 * the image. The work is split into a pass over every row, then over every column, each done by
 * blur1D on the shared data array with a start offset and a stride.
 */
package de.dorrevia.mtext.imagediff.internal.filter.rgb;

import de.dorrevia.mtext.imagediff.internal.IntMatrix;

import java.util.function.IntBinaryOperator;

/**
 * Calculates a density gradient using a sliding window maximum or minimum operation.
 */
public class MinMaxBlurRGB {

  public static final IntBinaryOperator MAX = Math::max;
  public static final IntBinaryOperator MIN = Math::min;

  private static final int MASK_RED = 0xFF0000;
  private static final int MASK_GREEN = 0x00FF00;
  private static final int MASK_BLUE = 0x0000FF;

  private MinMaxBlurRGB() {
  }

  /**
   * A radius of 0 leaves that direction's channel values unchanged.
   */
  public static void calculate(IntMatrix image, int radiusX, int radiusY, IntBinaryOperator accumulationOperator) {

    int width = image.mWidth;
    int height = image.mHeight;
    for (int y = 0; y < height; y++)
      blur1D(image.mData, y * width, 1, width, radiusX, accumulationOperator);
    for (int x = 0; x < width; x++)
      blur1D(image.mData, x, width, height, radiusY, accumulationOperator);
  }

  private static void blur1D(int[] image, int start, int step, int count, int radius, IntBinaryOperator accumulationOperator) {

    // First phase: after each pass, every element holds the operator over itself and the
    // currentRadiusLeft elements before it, so the covered span grows 0, 1, 3, 7 ... capped at
    // radius; radius 5 takes shifts 1, 2, 2. Walking i downward means the left element has not yet
    // been modified in this pass, and the clamp to index 0 repeats the first pixel, which min or
    // max treats like a shorter window.
    for (int currentRadiusLeft = 0; currentRadiusLeft < radius; ) {
      int shift = Math.min(currentRadiusLeft + 1, radius - currentRadiusLeft); // Do not shift beyond radius
      for (int i = count - 1; i >= 0; i--) {
        int srcRGBLeft = image[start + Math.max(0, i - shift) * step];
        int srcRGBRight = image[start + i * step];
        image[start + i * step] = applyOperatorToRGB(accumulationOperator, srcRGBLeft, srcRGBRight);
      }
      currentRadiusLeft += shift;
    }

    // Second phase: element i + radius still holds the left window ending there, so combining it
    // with i yields [i - radius, i + radius]; the last element already holds its clipped window
    // and is skipped.
    for (int i = 0; i < count - 1; i++) {
      int srcRGBLeft = image[start + i * step];
      int srcRGBRight = image[start + Math.min(count - 1, i + radius) * step];
      image[start + i * step] = applyOperatorToRGB(accumulationOperator, srcRGBLeft, srcRGBRight);
    }
  }

  /**
   * Channels are compared in place without shifting, which keeps their order for min and max; the
   * operator has to return values inside the same mask, and alpha comes out opaque.
   */
  private static int applyOperatorToRGB(IntBinaryOperator accumulationOperator, int rgbA, int rgbB) {

    int red = rgbA & MASK_RED;
    int green = rgbA & MASK_GREEN;
    int blue = rgbA & MASK_BLUE;

    red = accumulationOperator.applyAsInt(red, rgbB & MASK_RED);
    green = accumulationOperator.applyAsInt(green, rgbB & MASK_GREEN);
    blue = accumulationOperator.applyAsInt(blue, rgbB & MASK_BLUE);

    return 0xFF000000 | red | green | blue;
  }
}
