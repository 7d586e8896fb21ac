package de.dorrevia.mtext.fop.afp;

import java.io.IOException;
import java.io.OutputStream;

/**
 * AFP data stream writer.<br>
 */
public class AFPWriter
{
	private OutputStream mOutput = null;

	/**
	 * Initialize AFP writer.<br>
	 *
	 * @param output Output stream
	 */
	public AFPWriter(OutputStream output)
	{
		mOutput = output;
	}

	/**
	 * Write next AFP record.<br>
	 *
	 * @param record AFP record
	 */
	public void writeRecord(AFPRecord record) throws IOException
	{
		byte[] Data = record.getData();
		int Length = (Data == null) ? 0 : Data.length;

		// write begin field
		mOutput.write(AFPRecord.PREAMBLE);
		// The length is 8 header bytes plus the data, matching what AFPReader subtracts. Example:
		// 10 data bytes give 18 = 0x0012.
		writeInt(Length + 8, 2);
		writeInt(record.getClassID(), 1);
		writeInt(record.getTypeID(), 1);
		writeInt(record.getCategoryID(), 1);
		writeInt(record.getFlags(), 1);
		// Written as given; the length above assumes exactly two reserved bytes.
		mOutput.write(record.getReserved());
		if (Length > 0)
		{
			mOutput.write(Data);
		}
	}

	/**
	 * Write integer with heap size
	 */
	protected void writeInt(int value, int heapSize) throws IOException
	{
		int Index = 0;
		int Number = 0;
		int Mask = 0;

		// Most significant byte first. Example: 0x0120 with heapSize 2 writes 0x01, then 0x20.
		// Bits above heapSize bytes are dropped.
		for (Index = heapSize - 1; Index >= 0; Index --)
		{
			Number = Index << 3;   // * 8
			Mask = 0xFF << Number;

			mOutput.write((value & Mask) >>> Number);
		}
	}
}
