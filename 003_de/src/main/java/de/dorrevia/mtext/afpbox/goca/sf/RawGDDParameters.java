/*
 * Reads one self-identifying parameter of a Graphics Data Descriptor from a stream as a code byte,
 * a length byte and that many data bytes, keeping the code and data unchanged. Equality and hash
 * code are based on the code and the data content.
 */
package de.dorrevia.mtext.afpbox.goca.sf;

import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A self-identifying parameter within a GDD structured field (as a raw data package).
 */
public final class RawGDDParameters
{
	public int		mCode;
	public byte[]	mData;

	public RawGDDParameters(int code, byte[] data)
	{
		mCode = code;
		mData = data;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + mCode;
		result = prime * result + Arrays.hashCode(mData);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RawGDDParameters other = (RawGDDParameters) obj;
		if (mCode != other.mCode)
			return false;
		if (!Arrays.equals(mData, other.mData))
			return false;
		return true;
	}

	public static RawGDDParameters readFromStream(InputStream in) throws IOException
	{
		// | Byte # | Len | Description |
		// -------------------------------------------------------------------
		// | 0 | 1 | Set-identifier |
		// | ----- | --- | ------------------------------------------------|
		// | 1 | 1 | Length of data |
		// | ----- | --- | ------------------------------------------------|
		// | 2-nn | nn | Parameter |

		int code = in.read();
		// End of stream before the code byte is the normal end of the parameter list, and it
		// yields null.
		if (code < 0)
			return null;
		int length = in.read();
		// Once a code byte has been read, a missing length byte or short data means the parameter
		// is truncated, so EOFException is thrown.
		if (length < 0)
			throw newEOFException();
		byte[] data = new byte[length];
		// A zero length gives an empty data array without reading from the stream.
		if (length > 0)
		{
			if (StreamUtil.readUntilDone(in, data) < length)
				throw newEOFException();
		}
		return new RawGDDParameters(code, data);
	}

	private static EOFException newEOFException()
	{
		return new EOFException("End of stream reached when reading self-identifying parameters.");
	}
}
