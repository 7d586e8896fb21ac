/*
 * Blurs a ByteMatrix in place by running two box blurs along every row, then along every column,
 * with box widths chosen so their combined variance approximates sigma squared. Each line goes
 * through one box into a scratch buffer, then through the other back into the image, so no
 * separate copy is needed.
 */
package de.dorrevia.mtext.imagediff.internal.filter.value;

import de.dorrevia.mtext.imagediff.internal.ByteMatrix;

/**
 * Applies an approximated 1D separated Gaussian kernel.
 */
public final class GaussianBlur {

  private GaussianBlur() {
  }

  public static void calculate(ByteMatrix image, double sigmaX, double sigmaY) {

    int width = image.mWidth;
    int height = image.mHeight;

    // E.g. sigma 2 gives an ideal width of sqrt(12*4/2 + 1) = 5 and sizes {5, 5}, each with
    // variance (25 - 1)/12 = 2, total 4; sigma 0 gives {1, 1}, which leaves values unchanged.
    int[] boxBlurSizesH = estimateGaussianBlurApproximationBoxSizes(sigmaX, 2);
    int[] boxBlurSizesV = estimateGaussianBlurApproximationBoxSizes(sigmaY, 2);

    byte[] tmpH = new byte[width];
    for (int y = 0; y < height; y++)
      gaussianBlur1DApproximation(image.mData, y * width, 1, width, boxBlurSizesH, tmpH);

    byte[] tmpV = new byte[height];
    for (int x = 0; x < width; x++)
      gaussianBlur1DApproximation(image.mData, x, width, height, boxBlurSizesV, tmpV);
  }

  private static void gaussianBlur1DApproximation(byte[] image, int start, int step, int count, int[] boxBlurSizes, byte[] tmp) {

    if (boxBlurSizes.length != 2)
      throw new IllegalArgumentException("Unexpected number of box sizes.");

    // sizes[1] is applied first, from image to tmp, then sizes[0] from tmp back to image.
    boxBlur1D(tmp, 0, 1, image, start, step, count, boxBlurSizes[1]);
    boxBlur1D(image, start, step, tmp, 0, 1, count, boxBlurSizes[0]);
  }

  private static void boxBlur1D(byte[] dst, int dstStart, int dstStep, byte[] src, int srcStart, int srcStep, int count, int size) {

    // Sizes from the estimator are odd, so size = 2 * radius + 1.
    int radius = (size - 1) / 2;
    double invWeight = 1. / size;

    // Primes the running sum for a window centred at x = -1, with out-of-range indices clamped to
    // the first value; the first step then drops one copy of it and adds src[radius].
    double accum = (radius + 1) * (src[srcStart] & 0xFF);

    for (int x = 0; x < radius; x++)
      accum += src[srcStart + Math.min(count - 1, x) * srcStep] & 0xFF;

    for (int x = 0; x < count; x++) {

      accum -= src[srcStart + Math.max(0, x - radius - 1) * srcStep] & 0xFF;
      accum += src[srcStart + Math.min(count - 1, x + radius) * srcStep] & 0xFF;

      // The rounded mean of 2r+1 byte values stays within 0..255 for the cast.
      int resultVal = (int) Math.round(accum * invWeight);
      dst[dstStart + x * dstStep] = (byte) resultVal;
    }
  }

  /**
   * Estimates box blur sizes to use for approximating a 1D Gaussian blur.
   *
   * @param sigma The standard deviation of the Gaussian.
   * @return An array of (unsigned) box blur sizes to apply to approximate the Gaussian blur.
   */
  private static int[] estimateGaussianBlurApproximationBoxSizes(double sigma, int numBoxes) {

    double widthIdeal = Math.sqrt(12 * sigma * sigma / numBoxes + 1);  // Ideal averaging filter width
    int widthLower = (int) Math.floor(widthIdeal);
    // Forced odd so each box has a centre pixel.
    if (widthLower % 2 == 0) widthLower--;
    final int widthUpper = widthLower + 2;

    // m is how many boxes use the lower width so the total variance comes closest to sigma
    // squared; the rest use widthUpper.
    double mIdeal = (12 * sigma * sigma
      - numBoxes * widthLower * widthLower
      - 4 * numBoxes * widthLower
      - 3 * numBoxes)
      / (-4 * widthLower - 4);

    int m = (int) Math.round(mIdeal);

    int[] sizes = new int[numBoxes];
    for (int i = 0; i < numBoxes; i++)
      sizes[i] = i < m ? widthLower : widthUpper;

    return sizes;
  }
}
