/*
 * Holds a one-bit-per-pixel pattern bitmap and turns it into a two-color texture image on request.
 * The bitmap is stored both as the packed rows it was given and as one byte per pixel. The
 * constructor checks the size and data length, then unpacks once so makeTexture can copy the
 * pixels straight into a raster. Equality and hash cover type, ID, size, resolution and the packed
 * bytes, but not the unpacked copy, which is derived from them.
 */
package de.dorrevia.mtext.pclbox.paint.pcl.pattern;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.Objects;

public final class PCLPattern
{
	public static enum PCLPatternType
	{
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

	public PCLPattern(PCLPatternType type, int patternID, int width, int height, byte[] packedData, int resolutionX,
			int resolutionY)
	{
		if (width <= 0 || height <= 0) throw new IllegalArgumentException(
				String.format("Invalid pattern dimension: [%s, %s]", width, height));

		// Each row starts on a byte boundary. Example: width 10 gives a stride of (10 + 7) / 8 = 2
		// bytes, so height 3 needs at least 6 bytes; extra trailing bytes are accepted.
		int lineStride = (width + 7) / 8;
		int expectedLength = height * lineStride;
		if (packedData.length < expectedLength) throw new IllegalArgumentException(String.format(
				"Invalid pattern data, insufficient length %s, expected %s.", packedData.length, expectedLength));

		mType = type;
		mPatternID = patternID;
		mWidth = width;
		mHeight = height;
		mPackedData = packedData;
		mUnpackedData = unpackData(width, height, packedData);
		mResolutionX = resolutionX;
		mResolutionY = resolutionY;
	}

	public BufferedImage makeTexture(Color color, boolean isTransparent)
	{
		byte r = (byte) color.getRed();
		byte g = (byte) color.getGreen();
		byte b = (byte) color.getBlue();

		byte white = (byte) 0xff;

		ColorModel colorModel;
		if (isTransparent)
		{
			// Index 0 is white and index 1 is the given color. The last argument makes index 0
			// fully transparent, so unset pattern bits let the background show through.
			colorModel = new IndexColorModel(1, 2, new byte[] { white, white, white, r, g, b }, 0, false, 0);
		}
		else
		{
			// Passing -1 marks no index as transparent, so unset bits paint opaque white.
			colorModel = new IndexColorModel(1, 2, new byte[] { white, white, white, r, g, b }, 0, false, -1);
		}

		WritableRaster raster = colorModel.createCompatibleWritableRaster(mWidth, mHeight);
		raster.setDataElements(0, 0, mWidth, mHeight, mUnpackedData);
		return new BufferedImage(colorModel, raster, false, null);
	}

	private static byte[] unpackData(int width, int height, byte[] packedData)
	{
		int lineStride = (width + 7) / 8;

		byte[] result = new byte[width * height];
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				// Bits are read most significant first within each row. Example: width 10, x = 9,
				// y = 1 gives bit offset 1 * 2 * 8 + 9 = 25, so byte 3 with shift 6.
				int srcBitOffset = (y * lineStride * 8) + x;
				int srcByteOffset = srcBitOffset >>> 3;
				int shift = 7 - (srcBitOffset & 7);

				int dstOffset = y * width + x;
				// The shifted byte is sign-extended, but the mask leaves only 0 or 1, matching the
				// two indices of the color model in makeTexture.
				result[dstOffset] |= (packedData[srcByteOffset] >> shift) & 1;
			}
		}

		return result;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + Objects.hashCode(mType);
		result = prime * result + mPatternID;
		result = prime * result + mWidth;
		result = prime * result + mHeight;
		result = prime * result + Arrays.hashCode(mPackedData);
		result = prime * result + mResolutionX;
		result = prime * result + mResolutionY;
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;

		PCLPattern other = (PCLPattern) obj;
		return mType == other.mType && mPatternID == other.mPatternID && mWidth == other.mWidth
				&& mHeight == other.mHeight && Arrays.equals(mPackedData, other.mPackedData)
				&& mResolutionX == other.mResolutionX && mResolutionY == other.mResolutionY;
	}

	@Override
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder("PCLPattern [type=");
		stringBuilder.append(mType);
		stringBuilder.append(", patternID=");
		stringBuilder.append(mPatternID);
		stringBuilder.append(", width=");
		stringBuilder.append(mWidth);
		stringBuilder.append(", height=");
		stringBuilder.append(mHeight);
		stringBuilder.append(", resolutionX=");
		stringBuilder.append(mResolutionX);
		stringBuilder.append(", resolutionY=");
		stringBuilder.append(mResolutionY);
		stringBuilder.append(':');
		for (int y = 0; y < mHeight; y++)
		{
			stringBuilder.append("\n    ");
			for (int x = 0; x < mWidth; x++)
			{
				boolean isSet = mUnpackedData[(y * mWidth) + x] > 0;
				stringBuilder.append(isSet ? 'x' : '.');
			}
		}
		stringBuilder.append("\n]");
		return stringBuilder.toString();
	}
}
