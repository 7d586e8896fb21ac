/*
 * Holds one entry of an IOCA tile table of contents as a mutable value with public fields: the
 * tile's offset, size, relative resolution level, compression algorithm and the position of its
 * data. An entry can be filled field by field after the no-argument constructor, or all at once by
 * the seven-argument constructor. equals, hashCode and toString all use the same seven fields.
 */
package de.dorrevia.mtext.afpbox.ioca;

import java.util.Objects;

/**
 * IOCA tile TOC entry.
 * 
 */
public final class IOCATileTOCEntry
{
	/**
	 * X offset
	 */
	public int mOffsetX;

	/**
	 * Y offset
	 */
	public int mOffsetY;

	/**
	 * Width
	 */
	public int mWidth;

	/**
	 * Height
	 */
	public int mHeight;

	/**
	 * Relative resolution level
	 */
	public int mRelativeResolution;

	/**
	 * Compression Algorithm
	 */
	public IOCACompressionAlgorithm mCompressionAlgorithm;

	/**
	 * Position of tile data
	 */
	public long mDataPos;

	/**
	 * Default constructor
	 */
	public IOCATileTOCEntry()
	{
		// public access
	}

	/**
	 * Constructor
	 * 
	 * @param p_offsetX
	 * @param p_offsetY
	 * @param p_width
	 * @param p_height
	 * @param p_relativeResolution
	 * @param p_compressionAlgorithm
	 * @param p_dataPos
	 */
	public IOCATileTOCEntry(final int p_offsetX, final int p_offsetY, final int p_width, final int p_height, final int p_relativeResolution,
			final IOCACompressionAlgorithm p_compressionAlgorithm, final long p_dataPos)
	{
		super();
		mOffsetX = p_offsetX;
		mOffsetY = p_offsetY;
		mWidth = p_width;
		mHeight = p_height;
		mRelativeResolution = p_relativeResolution;
		mCompressionAlgorithm = p_compressionAlgorithm;
		mDataPos = p_dataPos;
	}

	@Override
	public int hashCode()
	{
		// Objects.hash combines the fields in this order, so two entries that are equal under
		// equals get the same hash.
		return Objects.hash(mOffsetX, mOffsetY, mWidth, mHeight, mRelativeResolution, mCompressionAlgorithm, mDataPos);
	}

	@Override
	public boolean equals(final Object p_obj)
	{
		if (this == p_obj)
		{
			return true;
		}
		if ((p_obj == null) || (getClass() != p_obj.getClass()))
		{
			return false;
		}
		IOCATileTOCEntry other = (IOCATileTOCEntry) p_obj;
		// The compression algorithm is compared with !=, so it matches only when both entries hold
		// the same instance or both hold null.
		if ((mOffsetX != other.mOffsetX) || (mOffsetY != other.mOffsetY) || (mWidth != other.mWidth) || (mHeight != other.mHeight)
				|| (mRelativeResolution != other.mRelativeResolution) || (mCompressionAlgorithm != other.mCompressionAlgorithm)
				|| (mDataPos != other.mDataPos))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		String l_result = String.format("Tile TOC Entry [offset = [%s, %s], size = [%s, %s], relativeResolution = %s, compressionAlgorithm = %s, "
				+ "dataPos = %s]", mOffsetX, mOffsetY, mWidth, mHeight, mRelativeResolution, mCompressionAlgorithm, mDataPos);
		return l_result;
	}
}
