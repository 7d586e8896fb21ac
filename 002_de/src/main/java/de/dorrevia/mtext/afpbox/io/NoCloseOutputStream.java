package de.dorrevia.mtext.afpbox.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes everything written to the underlying stream; closing it only flushes, so the underlying
 * stream stays open for its owner.
 */
public class NoCloseOutputStream extends FilterOutputStream
{
	public NoCloseOutputStream(OutputStream out)
	{
		super(out);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
	}
	
	@Override
	public void close() throws IOException
	{
		flush();
	}
}
