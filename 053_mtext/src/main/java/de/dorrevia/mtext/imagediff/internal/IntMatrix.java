/*
 * A width by height grid of packed ARGB ints stored row by row in one array, which is the form
 * BufferedImage.getRGB and setRGB use. The fromBufferedImage factories read an image into a new
 * matrix, get and set address single pixels, the batch methods copy rectangles to or from flat
 * arrays, and toBufferedImage writes the whole grid into a new image of the given type.
 */
package de.dorrevia.mtext.imagediff.internal;

import java.awt.image.BufferedImage;
import java.util.Arrays;

public final class IntMatrix implements Cloneable
{
  public final int mWidth;
  public final int mHeight;
  public final int[] mData;

  public IntMatrix(int width, int height)
  {
    mWidth = width;
    mHeight = height;
    // Pixels are addressed at y * mWidth + x with no bounds check, so callers must stay inside
    // width and height.
    mData = new int[width * height];
  }

  @Override
  public IntMatrix clone()
  {
    IntMatrix clone = new IntMatrix(mWidth, mHeight);
    // The copy gets its own array, so later writes to either matrix do not affect the other.
    System.arraycopy(mData, 0, clone.mData, 0, mWidth * mHeight);
    return clone;
  }

  public int get(int x, int y)
  {
    return mData[y * mWidth + x];
  }

  public void set(int x, int y, int value)
  {
    mData[y * mWidth + x] = value;
  }

  public void getBatch(int x, int y, int width, int height, int[] buffer, int startIndex, int scanlineStride)
  {
    int index = startIndex;
    for (int yy = y; yy < y + height; ++yy)
    {
      System.arraycopy(mData, yy * mWidth + x, buffer, index, width);
      index += scanlineStride;
    }
  }

  /**
   * The inverse of getBatch: each source row starts scanlineStride after the previous one in
   * elements and is copied into row yy at column x.
   */
  public void setBatch(int x, int y, int width, int height, int[] elements, int startIndex, int scanlineStride)
  {
    int index = startIndex;
    for (int yy = y; yy < y + height; ++yy)
    {
      System.arraycopy(elements, index, mData, yy * mWidth + x, width);
      index += scanlineStride;
    }
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("IntMatrix [width=");
    builder.append(mWidth);
    builder.append(", height=");
    builder.append(mHeight);
    builder.append("]");
    return builder.toString();
  }

  @Override
  public int hashCode()
  {
    int result = 1;
    result = 31 * result + mWidth;
    result = 31 * result + mHeight;
    result = 31 * result + Arrays.hashCode(mData);
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (obj == null || getClass() != obj.getClass())
      return false;
    IntMatrix other = (IntMatrix) obj;
    if (mWidth != other.mWidth || mHeight != other.mHeight || !Arrays.equals(mData, other.mData))
      return false;
    return true;
  }

  public BufferedImage toBufferedImage(int imageType)
  {
    BufferedImage image = new BufferedImage(mWidth, mHeight, imageType);
    // A scansize of mWidth matches the row-major layout, so the whole array maps onto the image in
    // one call.
    image.setRGB(0, 0, mWidth, mHeight, mData, 0, mWidth);
    return image;
  }

  // ----------------------------------------------------------------------------------------
  // Static factory methods

  public static IntMatrix fromBufferedImage(BufferedImage image)
  {
    return fromBufferedImage(image, image.getWidth(), image.getHeight());
  }

  /**
   * The target size may differ from the image: only the overlapping top-left region is copied, and
   * other cells stay 0. For example, a 100x50 image read at 120x40 copies 100x40 and leaves
   * columns 100..119 at 0.
   */
  public static IntMatrix fromBufferedImage(BufferedImage image, int width, int height)
  {
    IntMatrix result = new IntMatrix(width, height);
    image.getRGB(0, 0, Math.min(image.getWidth(), result.mWidth), //
        Math.min(image.getHeight(), result.mHeight), //
        result.mData, 0, result.mWidth);
    return result;
  }
}
