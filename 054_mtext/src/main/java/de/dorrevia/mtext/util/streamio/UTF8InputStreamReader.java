/*
 * Reads characters like an InputStreamReader but drops a leading U+FEFF mark, whatever charset is
 * given. Only the very first read call, through either overload, checks for it; later calls go
 * straight to the superclass.
 */
package de.dorrevia.mtext.util.streamio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * InputStreamReader that skips a leading byte order mark (U+FEFF).
 */
public class UTF8InputStreamReader extends InputStreamReader
{
	private final static int CRIPPLED_CHAR = 0xFEFF;

	/**
	 * Cleared by the first read of either overload.
	 */
	private boolean firstRead = true;

	private final InputStream mInputStream;

	public UTF8InputStreamReader(InputStream in, String charsetName) throws UnsupportedEncodingException
	{
		super(in, charsetName);
		mInputStream = in;
	}

	public UTF8InputStreamReader(InputStream in, Charset cs)
	{
		super(in, cs);
		mInputStream = in;
	}

	@Override
	public int read() throws IOException
	{
		if(firstRead)
		{
			firstRead = false;

			final int ch = super.read();

			return (ch != CRIPPLED_CHAR) ? ch : super.read();
		}

		return super.read();
	}

	@Override
	public int read(char[] cbuf, int offset, int length) throws IOException
	{
		if(firstRead)
		{
			firstRead = false;

			final int ch = super.read();

			if(ch == -1) return ch;

			if(ch != CRIPPLED_CHAR)
			{
				cbuf[offset] = (char)ch;

				final int rest = super.read(cbuf, offset + 1, length - 1);

				// The checked character is already in cbuf[offset], so it counts as one even when
				// rest is -1 at end of stream.
				return (rest < 0) ? 1 : rest + 1;
			}
		}

		return super.read(cbuf, offset, length);
	}

	public final InputStream getInputStream()
	{
		return mInputStream;
	}
}
