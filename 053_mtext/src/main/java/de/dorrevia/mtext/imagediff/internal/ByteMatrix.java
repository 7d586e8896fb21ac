/*
 * A width by height grid of unsigned 8-bit values stored row by row in one byte array, used as a
 * single-channel companion to IntMatrix. Values are stored truncated to a byte and read back as
 * 0..255. fromIntMatrix extracts one channel or the intensity from packed RGB through the operator
 * constants, and toIntMatrixGrayscale expands the values back to opaque gray pixels.
 */
package de.dorrevia.mtext.imagediff.internal;

import java.util.Arrays;
import java.util.function.IntUnaryOperator;

public final class ByteMatrix
{
  public static final IntUnaryOperator GET_INTENSITY = IntRGBUtil::getIntensity;
  /**
   * The unsigned shift followed by the mask selects bits 16..23 whatever the alpha byte holds.
   */
  public static final IntUnaryOperator EXTRACT_RED = (rgb) -> (rgb >>> 16) & 0xff;
  public static final IntUnaryOperator EXTRACT_GREEN = (rgb) -> (rgb >>> 8) & 0xff;
  public static final IntUnaryOperator EXTRACT_BLUE = (rgb) -> rgb & 0xff;

  public final int mWidth;
  public final int mHeight;
  public final byte[] mData;

  public ByteMatrix(int width, int height)
  {
    mWidth = width;
    mHeight = height;
    // get and set index with y * mWidth + x and do no bounds check, so callers must keep 0 <= x <
    // width and 0 <= y < height.
    mData = new byte[width * height];
  }

  @Override
  public ByteMatrix clone()
  {
    ByteMatrix clone = new ByteMatrix(mWidth, mHeight);
    System.arraycopy(mData, 0, clone.mData, 0, mWidth * mHeight);
    return clone;
  }

  public int get(int x, int y)
  {
    // The mask undoes sign extension; a stored (byte) 200, which is -56, reads back as 200.
    return mData[y * mWidth + x] & 0xFF;
  }

  public void set(int x, int y, int value)
  {
    // Only the low 8 bits are kept: 256 becomes 0 and 300 becomes 44.
    mData[y * mWidth + x] = (byte) value;
  }

  /**
   * Copies a rectangle row by row into buffer, starting each row scanlineStride after the previous
   * one; with width 4 and stride 10, rows land at startIndex, +10 and +20.
   */
  public void getBatch(int x, int y, int width, int height, byte[] buffer, int startIndex, int scanlineStride)
  {
    int index = startIndex;
    for (int yy = y; yy < y + height; ++yy)
    {
      System.arraycopy(mData, yy * mWidth + x, buffer, index, width);
      index += scanlineStride;
    }
  }

  public void setBatch(int x, int y, int width, int height, byte[] buffer, int startIndex, int scanlineStride)
  {
    int index = startIndex;
    for (int yy = y; yy < y + height; ++yy)
    {
      System.arraycopy(buffer, index, mData, yy * mWidth + x, width);
      index += scanlineStride;
    }
  }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("ByteMatrix [width=");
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
    // The data array is part of the hash, matching equals, so two matrices with the same size and
    // values hash alike.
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
    ByteMatrix other = (ByteMatrix) obj;
    if (mWidth != other.mWidth || mHeight != other.mHeight || !Arrays.equals(mData, other.mData))
      return false;
    return true;
  }

  public IntMatrix toIntMatrixGrayscale()
  {
    IntMatrix result = new IntMatrix(mWidth, mHeight);
    for (int y = 0; y < mHeight; y++)
    {
      for (int x = 0; x < mWidth; x++)
      {
        int intensity = get(x, y);
        // Each value is spread into red, green and blue with full alpha, giving an opaque gray of
        // that intensity.
        int rgb = (0xff000000) | (intensity << 16) | (intensity << 8) | intensity;
        result.set(x, y, rgb);
      }
    }
    return result;
  }

  // ----------------------------------------------------------------------------------------
  // Static factory methods

  public static ByteMatrix fromIntMatrix(IntMatrix src, IntUnaryOperator convertRGBToValue)
  {
    ByteMatrix result = new ByteMatrix(src.mWidth, src.mHeight);
    for (int y = 0; y < src.mHeight; y++)
    {
      for (int x = 0; x < src.mWidth; x++)
      {
        int rgb = src.get(x, y);
        // Whatever the converter returns is cut to its low byte by set.
        int value = convertRGBToValue.applyAsInt(rgb);
        result.set(x, y, value);
      }
    }
    return result;
  }
}
