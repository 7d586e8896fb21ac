/*
 * Replaces each value of a ByteMatrix in place with a chosen percentile of the values in a window
 * of radius radiusX along its row, then radius radiusY along its column, clipped at the line ends.
 * One 8-bit BinaryTreeHistogram is reused for every line. blur1D copies the line, loads the
 * leading window, then slides it by inserting the value entering on the right and removing the one
 * leaving on the left.
 */
package de.dorrevia.mtext.imagediff.internal.filter.value;

import de.dorrevia.mtext.imagediff.internal.ByteMatrix;

public final class ApproximatePercentileBlur {

  private ApproximatePercentileBlur() {
  }

  public static void calculate(ByteMatrix image, int radiusX, int radiusY, double percentile) {

    int width = image.mWidth;
    int height = image.mHeight;

    // Eight bits cover every unsigned byte value 0..255.
    BinaryTreeHistogram histogram = new BinaryTreeHistogram(8);

    byte[] tmpH = new byte[width];
    for (int y = 0; y < height; y++)
      blur1D(image.mData, y * width, 1, width, radiusX, percentile, histogram, tmpH);

    byte[] tmpV = new byte[height];
    for (int x = 0; x < width; x++)
      blur1D(image.mData, x, width, height, radiusY, percentile, histogram, tmpV);
  }

  private static void blur1D(byte[] image, int start, int step, int count, int radius, double percentile, BinaryTreeHistogram tmpHistogram, byte[] tmpData) {

    for (int i = 0; i < count; i++) {
      // The copy is needed because results overwrite image while later windows still need the
      // original values.
      tmpData[i] = image[start + i * step];
    }

    tmpHistogram.clear();

    // Preloading values 0..r-1 means that inserting value r at i = 0 completes the window [0, r].
    int minRadiusCount = Math.min(radius, count);

    for (int i = 0; i < minRadiusCount; i++) {
      int value = tmpData[i] & 0xFF;
      tmpHistogram.insert(value);
    }

    // These are the pixels whose window is clipped on the left; when the line is shorter than
    // twice the radius, this covers only count - r of them.
    int numBoundaryPixels = Math.min(minRadiusCount, count - minRadiusCount);
    for (int i = 0; i < numBoundaryPixels; i++) {
      tmpHistogram.insert(tmpData[i + minRadiusCount] & 0xFF);
      image[start + i * step] = (byte) tmpHistogram.getPercentile(percentile);
    }

    // Full windows [i - r, i + r] exist only when count >= 2r; with radius 0 each value is
    // inserted, read and removed alone. Otherwise the histogram already holds the whole line, and
    // the middle pixels all take its percentile.
    if (numBoundaryPixels >= minRadiusCount) {
      for (int i = numBoundaryPixels; i < count - numBoundaryPixels; i++) {
        tmpHistogram.insert(tmpData[i + minRadiusCount] & 0xFF);
        image[start + i * step] = (byte) tmpHistogram.getPercentile(percentile);
        tmpHistogram.remove(tmpData[i - minRadiusCount] & 0xFF);
      }
    } else {
      for (int i = numBoundaryPixels; i < count - numBoundaryPixels; i++) {
        image[start + i * step] = (byte) tmpHistogram.getPercentile(percentile);
      }
    }

    // Nothing is left to insert on the right, so the window shrinks to [i - r, count - 1].
    for (int i = count - numBoundaryPixels; i < count; i++) {
      image[start + i * step] = (byte) tmpHistogram.getPercentile(percentile);
      tmpHistogram.remove(tmpData[i - minRadiusCount] & 0xFF);
    }
  }
}
