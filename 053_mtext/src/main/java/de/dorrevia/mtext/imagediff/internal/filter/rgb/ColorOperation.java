/*
 * Applies per-channel arithmetic to the packed RGB pixels of one, two or three IntMatrix inputs
 * and writes the results into a result matrix. Each method walks the result's width and height and
 * reads the same coordinate from every input, using white where an input is smaller than the
 * result. It splits red, green and blue into 0..255, passes each channel through the operator,
 * clamps the value to 0..255 and repacks it with alpha set fully opaque. The predefined operators
 * are meant to be passed to these methods.
 */
package de.dorrevia.mtext.imagediff.internal.filter.rgb;

import de.dorrevia.mtext.imagediff.internal.IntMatrix;

import java.awt.Color;
import java.util.function.IntBinaryOperator;
import java.util.function.IntUnaryOperator;

public class ColorOperation {

  /**
   * Used for coordinates outside an input's bounds, so inputs of different sizes can be combined;
   * each of its channels reads as 255.
   */
  private static final int WHITE = Color.WHITE.getRGB();

  private ColorOperation() {
  }

  public static final IntUnaryOperator INVERT = (a) -> 255 - a;

  public static final IntBinaryOperator DIFFERENCE_ABS = (a, b) -> Math.abs(a - b);
  /**
   * Equal channels give 255, so identical pixels come out white.
   */
  public static final IntBinaryOperator DIFFERENCE_ABS_INVERSE = (a, b) -> 255 - Math.abs(a - b);
  /**
   * Centres the signed difference on 128; the methods' clamp then cuts it, e.g. a=200, b=50 gives
   * 278, stored as 255, and a=10, b=200 gives -62, stored as 0.
   */
  public static final IntBinaryOperator DIFFERENCE_OFFSET = (a, b) -> 128 + a - b;

  /**
   * Each output pixel depends only on the input pixel at the same coordinate.
   */
  public static void unary(IntMatrix result, IntMatrix a, IntUnaryOperator operation) {

    for (int y = 0; y < result.mHeight; y++) {

      for (int x = 0; x < result.mWidth; x++) {

        int rgbA = x < a.mWidth && y < a.mHeight ? a.get(x, y) : WHITE;

        int redA = rgbA >> 16 & 0xFF;
        // The clamp stops an operator result from spilling into the neighbouring channel's bits
        // when it is repacked.
        int red = Math.max(0, Math.min(255, operation.applyAsInt(redA)));

        int greenA = rgbA >> 8 & 0xFF;
        int green = Math.max(0, Math.min(255, operation.applyAsInt(greenA)));

        int blueA = rgbA & 0xFF;
        int blue = Math.max(0, Math.min(255, operation.applyAsInt(blueA)));

        // Input alpha is dropped; every output pixel is opaque.
        int rgb = 0xFF000000 | red << 16 | green << 8 | blue;

        result.set(x, y, rgb);
      }
    }
  }

  public static void binary(IntMatrix result, IntMatrix a, IntMatrix b, IntBinaryOperator operation) {

    for (int y = 0; y < result.mHeight; y++) {

      for (int x = 0; x < result.mWidth; x++) {

        int rgbA = x < a.mWidth && y < a.mHeight ? a.get(x, y) : WHITE;
        int rgbB = x < b.mWidth && y < b.mHeight ? b.get(x, y) : WHITE;

        int redA = rgbA >> 16 & 0xFF;
        int redB = rgbB >> 16 & 0xFF;
        int red = Math.max(0, Math.min(255, operation.applyAsInt(redA, redB)));

        int greenA = rgbA >> 8 & 0xFF;
        int greenB = rgbB >> 8 & 0xFF;
        int green = Math.max(0, Math.min(255, operation.applyAsInt(greenA, greenB)));

        int blueA = rgbA & 0xFF;
        int blueB = rgbB & 0xFF;
        int blue = Math.max(0, Math.min(255, operation.applyAsInt(blueA, blueB)));

        int rgb = 0xFF000000 | red << 16 | green << 8 | blue;

        result.set(x, y, rgb);
      }
    }
  }

  /**
   * Same per-channel scheme with three inputs, using the nested IntTernaryOperator.
   */
  public static void ternary(IntMatrix result, IntMatrix a, IntMatrix b, IntMatrix c, IntTernaryOperator operation) {

    for (int y = 0; y < result.mHeight; y++) {

      for (int x = 0; x < result.mWidth; x++) {

        int rgbA = x < a.mWidth && y < a.mHeight ? a.get(x, y) : WHITE;
        int rgbB = x < b.mWidth && y < b.mHeight ? b.get(x, y) : WHITE;
        int rgbC = x < c.mWidth && y < c.mHeight ? c.get(x, y) : WHITE;

        int redA = rgbA >> 16 & 0xFF;
        int redB = rgbB >> 16 & 0xFF;
        int redC = rgbC >> 16 & 0xFF;
        int red = Math.max(0, Math.min(255, operation.applyAsInt(redA, redB, redC)));

        int greenA = rgbA >> 8 & 0xFF;
        int greenB = rgbB >> 8 & 0xFF;
        int greenC = rgbC >> 8 & 0xFF;
        int green = Math.max(0, Math.min(255, operation.applyAsInt(greenA, greenB, greenC)));

        int blueA = rgbA & 0xFF;
        int blueB = rgbB & 0xFF;
        int blueC = rgbC & 0xFF;
        int blue = Math.max(0, Math.min(255, operation.applyAsInt(blueA, blueB, blueC)));

        int rgb = 0xFF000000 | red << 16 | green << 8 | blue;

        result.set(x, y, rgb);
      }
    }
  }

  @FunctionalInterface
  public interface IntTernaryOperator {
    int applyAsInt(int a, int b, int c);
  }
}
