package de.dorrevia.mtext.afpbox.internal.paint.ioca.decompress.fax;

import de.dorrevia.mtext.afpbox.internal.common.ChunkedByteArray;

import org.apache.xmlgraphics.image.codec.tiff.TIFFFaxDecoder;

/**
 * A {@link ChunkedByteArray} wrapper conforming to the {@link TIFFFaxDecoder.FaxData} interface,
 * used as data source and destination by the {@link TIFFFaxDecoder}.
 */
public final class FaxDataChunkedByteArray implements TIFFFaxDecoder.FaxData
{
	private final ChunkedByteArray mArray;

	public FaxDataChunkedByteArray(ChunkedByteArray array)
	{
		mArray = array;
	}

	/**
	 * Retrieves the current length of this byte array.
	 * 
	 * @return current length
	 */
	@Override
	public int length()
	{
		return (int)mArray.length();
	}

	/**
	 * Ensures that this byte array has at least the specified length.
	 * 
	 * @param length the required length
	 */
	@Override
	public void requireLength(int length)
	{
		int missingLength = length - (int)mArray.length();
		if (missingLength > 0)
			mArray.addChunk(new byte[missingLength]);
	}

	/**
	 * Retrieves a byte at a given position.
	 * 
	 * @param index the index of the byte to fetch
	 * @return the byte at the specified position
	 */
	@Override
	public byte get(int index)
	{
		return (byte)mArray.getByte(index);
	}

	/**
	 * Sets a single byte of this array.
	 * 
	 * @param index the index of the byte to set
	 * @param value the new value of the byte
	 */
	@Override
	public void set(int index, byte value)
	{
		mArray.setByte(index, value);
	}
}
