package de.dorrevia.mtext.pclbox.paint.pcl.pattern;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.Objects;

public final class PCLPattern {

  public static enum PCLPatternType {
    CROSS_HATCH,
    USER;
  }

  public final PCLPatternType mType;
  public final int mPatternID;
  public final int mWidth;
  public final int mHeight;
  public final byte[] mPackedData;
  public final byte[] mUnpackedData;
  public final int mResolutionX;
  public final int mResolutionY;

  public PCLPattern(
      PCLPatternType type, int patternID,
      int width, int height, byte[] data,
      int resolutionX, int resolutionY) {
    if (width <= 0 || height <= 0) {
      throw new IllegalArgumentException(String.format("Invalid pattern dimension: [%s, %s]", width, height));
    }
    // Rows are padded to whole bytes, so a width of 10 gives a stride of 2 bytes.
    int lineStride = (width + 7) / 8;
    int expectedLength = height * lineStride;
    // Longer data is accepted, and bytes past the expected length are never read.
    if (data.length < expectedLength) {
      throw new IllegalArgumentException(
          String.format("Invalid pattern data, insufficient length %s, expected %s.",
              data.length,
              expectedLength));
    }
    mType = type;
    mPatternID = patternID;
    mWidth = width;
    mHeight = height;
    // The caller's array is kept without a copy. Writing to it later changes equals and hashCode
    // but not mUnpackedData, which is computed here once.
    mPackedData = data;
    mUnpackedData = unpackData(width, height, data);
    mResolutionX = resolutionX;
    mResolutionY = resolutionY;
  }

  /**
   * Creates a texture image from this pattern with a given color.
   *
   * @param color color to use for the texture
   * @param isTransparent flag whether the texture should be transparent or not
   *
   * @return created texture image
   */
  public BufferedImage makeTexture(Color color, boolean isTransparent) {
    // Create color model for the pattern
    byte cr = (byte)color.getRed();
    byte cg = (byte)color.getGreen();
    byte cb = (byte)color.getBlue();
    byte cnone = (byte)0xff;
    ColorModel colorModel;
    if (isTransparent) {
      // Transparent pattern, the "background" (value 0) is the transparent pixel
      colorModel = new IndexColorModel(1, 2, new byte[] { cnone, cnone, cnone, cr, cg, cb }, 0, false, 0);
    } else {
      // Opaque pattern, the "background" (value 0) is painted white, no transparent pixel
      colorModel = new IndexColorModel(1, 2, new byte[] { cnone, cnone, cnone, cr, cg, cb }, 0, false, -1);
    }
    // Create a raster with the pattern data
    WritableRaster raster = colorModel.createCompatibleWritableRaster(mWidth, mHeight);
    // The data is given as one byte per pixel, each 0 or 1, which is why it is unpacked
    // beforehand.
    raster.setDataElements(0, 0, mWidth, mHeight, mUnpackedData);
    // Create the texture image
    return new BufferedImage(colorModel, raster, false, null);
  }

  /**
   * Unpacks the data from 1 bit per pixel to 1 byte per pixel.
   *
   * @param width pattern width
   * @param height pattern height
   * @param data pattern data to unpack
   *
   * @return unpacked data where each pixel is 1 or 0
   */
  private static byte[] unpackData(int width, int height, byte[] data) {
    int lineStride = (width + 7) / 8;
    byte[] result = new byte[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // We access the data regardless whether our width is a multiple of 8 pixels.
        // If the pattern width would be 2 pixels and our data would also have data at pixels 2..5
        // that data would be ignored by our loop.
        int dataOffset = y * lineStride * 8 + x;
        int byteOffset = dataOffset >>> 3;
        // The most significant bit holds the leftmost pixel.
        int bitOffset = 7 - (dataOffset & 7);
        int dataByte = data[byteOffset];
        // The sign extension of a negative byte does not matter, because only one bit survives the
        // shift and the mask.
        int dataBit = (dataByte >> bitOffset) & 1;
        int targetByte = y * width + x;
        // result starts zeroed, so OR-ing acts as assignment.
        result[targetByte] |= dataBit;
      }
    }
    return result;
  }

  /**
   * mUnpackedData is left out because it is derived from mPackedData and the dimensions.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + Objects.hashCode(mType);
    result = prime * result + mPatternID;
    result = prime * result + mWidth;
    result = prime * result + mHeight;
    result = prime * result + Arrays.hashCode(mPackedData);
    result = prime * result + mResolutionX;
    return prime * result + mResolutionY;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    PCLPattern other = (PCLPattern)obj;
    if (mType != other.mType || mPatternID != other.mPatternID || mWidth != other.mWidth
        || mHeight != other.mHeight || !Arrays.equals(mPackedData, other.mPackedData)
        || mResolutionX != other.mResolutionX || mResolutionY != other.mResolutionY) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("PCLPattern [");
    sb.append("type=").append(mType).append(", patternID=").append(mPatternID);
    sb.append(", width=").append(mWidth).append(", height=").append(mHeight);
    sb.append(", resolutionX=").append(mResolutionX).append(", resolutionY=").append(mResolutionY);
    sb.append(':');
    for (int y = 0; y < mHeight; y++) {
      sb.append("\n    ");
      for (int x = 0; x < mWidth; x++) {
        boolean isSet = mUnpackedData[y * mWidth + x] > 0;
        sb.append(isSet ? 'x' : '.');
      }
    }
    sb.append("\n]");
    return sb.toString();
  }
}
