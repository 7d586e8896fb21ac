package de.dorrevia.mtext.fop.afp;

import java.io.IOException;
import java.io.InputStream;

/**
 * AFP data stream reader.<br>
 * This class reads AFP records from a stream of AFP data.
 */
public class AFPReader
{
	private InputStream mInput = null;
	private AFPRecord mLastRecord = null;
	private long mPosition = 0;
	private boolean mIsAdaptive = false;

	/**
	 * Initialize AFP reader.
	 *
	 * @param input Input stream
	 * @param isAdaptive In adaptive mode, the reader will simply skip over anything that looks like garbage
	 * between two valid record constructs. In non-adaptive mode, invalid data in the stream will be treated
	 * as block syntax errors.
	 */
	public AFPReader(InputStream input, boolean isAdaptive)
	{
		mInput = input;
		mLastRecord = null;
		mPosition = 0;
		mIsAdaptive = isAdaptive;
	}

	/**
	 * Initialize AFP reader.
	 *
	 * @param input Input stream
	 */
	public AFPReader(InputStream input)
	{
		this(input, false);
	}

	/**
	 * Read next AFP record.
	 * This method reads the next AFP record from the stream.
	 * In adaptive mode, garbage data will be skipped - this just means that AFP data will be looked for in
	 * the stream until the next valid AFP record construct is found.
	 *
	 * @return AFP entry or 'null' if the end of the stream has been reached.
	 */
	public AFPRecord readRecord() throws IOException
	{
		AFPRecord Record = null;
		int Value = 0;
		int ClassID = 0;
		int TypeID = 0;
		int CategoryID = 0;
		int Flags = 0;
		int Length = 0;
		byte[] Reserved = null;
		byte[] Data = null;

		// check for next 'DataStartField'
		Value = mInput.read();
		if (mIsAdaptive)
		{
			// In adaptive mode, bytes before the next preamble are discarded and counted in
			// mPosition, so offsets in later error messages still match the stream.
			while ((Value >= 0) && (Value != AFPRecord.PREAMBLE))
			{
				Value = mInput.read();
				mPosition ++;
			}
		}
		// A negative value means the stream ended, which is how a clean end between records is
		// reported.
		if (Value < 0)
		{
			// end reached
			mLastRecord = null;
			return mLastRecord;
		}
		else if (Value != AFPRecord.PREAMBLE)
		{
			// Only non-adaptive mode gets here; both the unexpected byte and the offset are given
			// in hex.
			throw new IOException(
				"AFP record preamble not found [" +
				Integer.toString(Value, 16) + "](" + Long.toString(mPosition, 16) + ").");
		}

		mPosition ++;
		
		// read record data
		Length = readInt(2);
		ClassID = readByte();
		TypeID = readByte();
		CategoryID = readByte();
		Flags = readByte();
		Reserved = readData(2);
		// A length of 8 or less gives null data rather than an empty array; AFPWriter then writes
		// length 8 again.
		Data = ((Length - 8) <= 0) ? null : readData(Length - 8);

		mLastRecord = new AFPRecord(ClassID, TypeID, CategoryID, Flags, Reserved, Data);
		
		return mLastRecord;
	}

	/**
	 * Get last read AFP record.
	 *
	 * @return AFP entry or 'null' if no record has been read or if the end of the stream has been reached.
	 */
	public AFPRecord getLastRecord()
	{
		return mLastRecord;
	}

	/**
	 * Read next byte from input stream.
	 *
	 * @return Next byte (0..255)
	 * @exception IOException Thrown if the end of stream has been reached or a general I/O error occured.
	 */
	protected int readByte() throws IOException
	{
		// A stream ending inside a record header becomes an IOException here, unlike the null
		// returned at a record boundary.
		int Value = mInput.read();
		if (Value < 0)
		{
			throw new IOException("Premature end of stream encountered (" + Long.toString(mPosition, 16) + ").");
		}
		mPosition ++;

		return Value;
	}

	/**
	 * Read integer with heap size.
	 *
	 * @param heapSize Heap size (bytes)
	 * @return Integer value.
	 * @exception IOException Thrown if the end of stream has been reached or a general I/O error occured.
	 */
	protected int readInt(int heapSize) throws IOException
	{
		int Value = 0;
		// Big-endian: each byte shifts the earlier ones up 8 bits. Example: 0x01 then 0x20 gives
		// 0x0120 = 288. A heapSize above 4 would push the first bytes out of the int.
		for (int Index = 0; Index < heapSize; Index ++)
		{
			Value <<= 8;
			Value |= readByte();
		}

		return Value;
	}

	/**
	 * Read 'dataSize' bytes of data from stream.
	 *
	 * @exception IOException Thrown if the end of stream has been reached or a general I/O error occured.
	 */
	protected byte[] readData(int dataSize) throws IOException
	{
		int Index = 0;
		int Amount = 0;
		int Read = 0;
		byte[] Data = new byte[dataSize];

		// read various amounts of bytes until 'dataSize' bytes have been read or the end of the stream has been reached
		while (Index < dataSize)
		{
			// read may return fewer bytes than requested, so the loop runs until the array is
			// full; dataSize 0 returns an empty array without reading.
			Read = mInput.read(Data, Index, dataSize - Index);
			if (Read < 0)
			{
				throw new IOException("Premature end of stream encountered (" + Long.toString(mPosition, 16) + ").");
			}
			Index += Read;
			mPosition += Read;
		}

		return Data;
	}
}
