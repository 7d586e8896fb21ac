package de.dorrevia.mtext.fop.afp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * AFP stream filter.<br>
 * Removes NO operations (NOPs) from the data stream.<br>
 * The NOPs are not really needed, but they clutter up the data stream in an unpleasant manner if the purpose is
 * de-buging AFP data streams.
 */
public class AFPFilter
{
	/**
	 * Filter NOPs from AFP data.
	 *
	 * @param input Input stream
	 * @param output Output stream
	 */
	@SuppressWarnings ("unused")
	public void filterNOPs(InputStream input, OutputStream output) throws IOException
	{
		// The reader is non-adaptive, so any byte between records other than the preamble raises
		// an IOException instead of being skipped.
		AFPReader reader = new AFPReader(input);
		AFPWriter writer = new AFPWriter(output);
		AFPRecord record = null;

		// Loops until readRecord returns null at end of stream; every record not in the
		// no-operation category is written back unchanged and in order.
		for (record = reader.readRecord(); record != null; record = reader.readRecord())
		{
			if (record.getCategoryID() != AFPRecord.CATEGORY_ID_NO_OPERATION)
			{
				writer.writeRecord(record);
			}
		}
	}
}
