package de.dorrevia.mtext.resource;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Passes every byte on to the wrapped stream and keeps the CRC-32 of all bytes written.
 */
public class Crc32OutputStream extends FilterOutputStream
{
	private final CRC32 mCrc = new CRC32();

	public Crc32OutputStream(OutputStream out)
	{
		super(out);
	}

	@Override
	public void write(int b) throws IOException
	{
		out.write(b);
		mCrc.update(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
		mCrc.update(b, off, len);
	}

	public long getCrc()
	{
		return mCrc.getValue();
	}
}
