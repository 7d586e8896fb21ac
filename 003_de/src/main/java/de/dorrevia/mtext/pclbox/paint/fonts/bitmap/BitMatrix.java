package de.dorrevia.mtext.pclbox.paint.fonts.bitmap;

import java.util.Arrays;

/**
 * A helper class that represents a simple bit matrix that can be either filled on creation by a bit function or serves as a storage for bits. Data
 * passed to the constructor is copied into the matrix.
 */
final class BitMatrix {

  /**
   * The bit matrix width.
   */
  public final int mWidth;

  /**
   * The bit matrix height.
   */
  public final int mHeight;

  /**
   * The matrix data.
   */
  public final byte[] mData;

  /**
   * The matrix line width as counted in bytes.
   */
  private final int mLineStride;

  /**
   * Construct the matrix by a given data array.
   * 
   * @param width The matrix width.
   * @param height The matrix height.
   * @param data The matrix data.
   */
  public BitMatrix(int width, int height, byte[] data) {
    this(width, height);
    // Copies only as many bytes as both arrays hold, so short data leaves the trailing bits false
    // and excess data is ignored.
    System.arraycopy(data, 0, mData, 0, Math.min(data.length, mData.length));
  }

  /**
   * Construct the matrix by a given function that fills the matrix.
   * 
   * @param width The matrix width.
   * @param height The matrix height.
   * @param valueFunction The function to be used.
   */
  public BitMatrix(int width, int height, BitFunction valueFunction) {
    this(width, height);
    
    // The delegating constructor has already allocated mData, which load writes into bit by bit.
    load(valueFunction);
  }

  /**
   * Simple constructor. All bits are <code>false</code> per default.
   * 
   * @param width The matrix width.
   * @param height The matrix height.
   */
  public BitMatrix(int width, int height) {
    mWidth = width;
    mHeight = height;
    // Rows are rounded up to whole bytes: a width of 10 gives 2 bytes per row, and the last 6 bits
    // of each row are never addressed by get or set.
    mLineStride = (mWidth + 7) / 8;

    mData = new byte[mLineStride * mHeight];
  }

  /**
   * Fill the matrix by using the given function.
   * 
   * @param valueFunction The function to be used for filling the matrix. The function must compute <code>true</code>
   * if a given coordinate is within the vector.
   */
  private void load(BitFunction valueFunction) {
    for (int y = 0; y < mHeight; y++) {
      for (int x = 0; x < mWidth; x++) {
        set(x, y, valueFunction.get(x, y));
      }
    }
  }

  /**
   * Return whether a specific position is set or not. If the position is outside the matrix then the given defaultValue is returned.
   * 
   * @param x The x position of the looked for bit.
   * @param y The y position of the looked for bit.
   * @param defaultValue The value to be returned if the x and y are outside the matrix.
   * @return <code>true</code> if the bit is set, else <code>false</code>.
   */
  public boolean get(int x, int y, boolean defaultValue) {
    // Unlike get(x, y), a position outside the matrix returns the default instead of throwing.
    if (isOutside(x, y)) {
      return defaultValue;
    } else {
      return get(x, y);
    }
  }

  /**
   * Return whether a specific position is set or not.
   * 
   * @param x The x position of the looked for bit.
   * @param y The y position of the looked for bit.
   * @return <code>true</code> if the bit is set, else <code>false</code>.
   */
  public boolean get(int x, int y) {
    checkCoordinates(x, y);

    // Bits are stored most significant bit first. For x = 10, the byte is y * stride + 1 and the
    // mask is 0x80 >>> 2 = 0x20.
    int byteOffset = y * mLineStride + (x / 8);
    int bitIndex = x % 8;
    if ((mData[byteOffset] & (0x80 >>> bitIndex)) != 0) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Set the value of a specific position.
   * 
   * @param x The x position of the looked for bit.
   * @param y The y position of the looked for bit.
   * @param value The value to be set.
   */
  public void set(int x, int y, boolean value) {
    checkCoordinates(x, y);

    int byteOffset = y * mLineStride + (x / 8);
    int bitIndex = x % 8;
    // The mask clears only the target bit, so the other seven bits in the byte keep their values.
    int mask = ~(0x80 >>> bitIndex);
    int shiftedValue = (value ? 0x80 : 0x00) >>> bitIndex;
    mData[byteOffset] = (byte) ((mData[byteOffset] & mask) | shiftedValue);
  }

  /**
   * Check the given coordinates. If the coordinates are outside the matrix then an exception is thrown.
   * 
   * @param x The x coordinate to be checked.
   * @param y The y coordinate to be checked.
   */
  private void checkCoordinates(int x, int y) {
    if (isOutside(x, y)) {
      throw new IndexOutOfBoundsException(String.format("Coordinates [%s, %s] outside the matrix. Matrix size: [%s, %s].", x, y, mWidth, mHeight));
    }
  }

  /**
   * Return whether the given position is outside the matrix.
   * 
   * @param x The x position to be checked.
   * @param y The y position to be checked.
   * @return <code>true</code> if the position is outside the matrix, else <code>false</code>.
   */
  private boolean isOutside(int x, int y) {
    // Valid positions are 0 <= x < width and 0 <= y < height, so a zero-sized matrix has no valid
    // position.
    if ((x < 0) || (y < 0) || x >= mWidth || y >= mHeight) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + mWidth;
    result = prime * result + mHeight;
    // The whole data array is hashed, including padding bits, which keeps the hash consistent with
    // equals.
    result = prime * result + Arrays.hashCode(mData);

    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if ((obj == null) || (getClass() != obj.getClass())) {
      return false;
    }
    BitMatrix other = (BitMatrix) obj;
    // Padding bits take part in the comparison, so equal visible pixels with different padding
    // from constructor data are not equal.
    if ((mWidth != other.mWidth) || (mHeight != other.mHeight) || !Arrays.equals(mData, other.mData)) {
      return false;
    }

    return true;
  }

  @Override
  public String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    stringBuilder.append("BitMatrix [\n");
    stringBuilder.append("    width=").append(mWidth);
    stringBuilder.append(", height=").append(mHeight);
    stringBuilder.append(",\n");
    for (int y = 0; y < mHeight; y++) {
      stringBuilder.append("\n    |");
      for (int x = 0; x < mWidth; x++) {
        // Each row is drawn between bars, with 'x' for a set bit and '.' for a clear bit.
        stringBuilder.append(get(x, y) ? 'x' : '.');
      }
      stringBuilder.append('|');
    }
    stringBuilder.append("\n]");

    return stringBuilder.toString();
  }

  /**
   * A helper interface to fill the vector with a function.
   */
  @FunctionalInterface
  public interface BitFunction {

    /**
     * Return a boolean value for the given position.
     * 
     * @param x The x position to be computed.
     * @param y The y position to be computed.
     * @return The value for the given coordinate. <code>True</code> if set.
     */
    boolean get(int x, int y);
  }
}
