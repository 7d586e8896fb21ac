/*
 * Dilates or erodes a single-channel ByteMatrix in place. Each value becomes the maximum or
 * minimum over a (2*radiusX+1) by (2*radiusY+1) rectangle clipped to the image, computed as a row
 * pass, then a column pass.
 */
package de.dorrevia.mtext.imagediff.internal.filter.value;

import de.dorrevia.mtext.imagediff.internal.ByteMatrix;

import java.util.function.IntBinaryOperator;

/**
 * Calculates a density gradient using a sliding window maximum or minimum operation.
 */
public final class MinMaxBlur {

  public static final IntBinaryOperator MAX = Math::max;
  public static final IntBinaryOperator MIN = Math::min;

  private MinMaxBlur() {
  }

  public static void calculate(ByteMatrix image, int radiusX, int radiusY, IntBinaryOperator accumulationOperator) {

    int width = image.mWidth;
    int height = image.mHeight;
    for (int y = 0; y < height; y++)
      blur1D(image.mData, y * width, 1, width, radiusX, accumulationOperator);
    for (int x = 0; x < width; x++)
      blur1D(image.mData, x, width, height, radiusY, accumulationOperator);
  }

  private static void blur1D(byte[] image, int start, int step, int count, int radius, IntBinaryOperator accumulationOperator) {

    // Downward passes extend the left window ending at i, growing its span 0, 1, 3, 7 ... capped
    // at radius; radius 3 takes shifts 1 and 2.
    for (int currentRadiusLeft = 0; currentRadiusLeft < radius; ) {
      int shift = Math.min(currentRadiusLeft + 1, radius - currentRadiusLeft); // Do not shift beyond radius
      for (int i = count - 1; i >= 0; i--) {
        // The & 0xFF reads bytes unsigned, so 200 compares above 100 rather than as a negative
        // value.
        int valueLeft = image[start + Math.max(0, i - shift) * step] & 0xFF;
        int valueRight = image[start + i * step] & 0xFF;
        image[start + i * step] = (byte) accumulationOperator.applyAsInt(valueLeft, valueRight);
      }
      currentRadiusLeft += shift;
    }

    // Combining with the still-unchanged left window ending at i + radius gives [i - radius, i +
    // radius]; the last element already holds its clipped window.
    for (int i = 0; i < count - 1; i++) {
      int valueLeft = image[start + i * step] & 0xFF;
      int valueRight = image[start + Math.min(count - 1, i + radius) * step] & 0xFF;
      image[start + i * step] = (byte) accumulationOperator.applyAsInt(valueLeft, valueRight);
    }
  }
}
