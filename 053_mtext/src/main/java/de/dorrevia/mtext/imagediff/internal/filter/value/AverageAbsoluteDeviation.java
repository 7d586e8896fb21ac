/*
 * Builds a local variation map: it blurs a copy to get the local mean, takes each pixel's absolute
 * difference from the original, then blurs that difference and returns it as a new matrix.
 */
package de.dorrevia.mtext.imagediff.internal.filter.value;

import de.dorrevia.mtext.imagediff.internal.ByteMatrix;

public class AverageAbsoluteDeviation {

  private AverageAbsoluteDeviation() {
  }

  public static ByteMatrix calculate(ByteMatrix image, double averageRadius, double deviationRadius) {

    ByteMatrix tmpAverage = image.clone();
    GaussianBlur.calculate(tmpAverage, averageRadius, averageRadius);

    // stdDeviation aliases tmpAverage, so the difference overwrites the mean.
    ByteMatrix stdDeviation = tmpAverage;
    ValueOperation.binary(stdDeviation, tmpAverage, image, (x, y) -> Math.abs(x - y));
    GaussianBlur.calculate(stdDeviation, deviationRadius, deviationRadius);

    return stdDeviation;
  }
}
