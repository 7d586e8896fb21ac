package de.dorrevia.mtext.util.streamio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is an InputStream that overrides the first n bytes with a
 * preloaded buffer.
 * It is used for detection of the encoding format of a file, when the
 * encoding is detected, the InputStream can be used with any InputStreamReader
 * that supports the detected encoding.
 */
public class PreloadedInputStream extends FilterInputStream
{
	/**
	 * Buffer with the preloaded bytes
	 */
	private byte[] mBuf;
	/**
	 * mPos indexes the next preloaded byte, and only the first mBufLen bytes of mBuf are used.
	 * mMark is the value of mPos at the last mark.
	 */
	private int mBufLen, mPos, mMark;

	/**
     * Creates a <code>PreloadedInputStream</code>
     * that delivers the preloaded bytes before the bytes
     * of the underlying stream
     *
     * @param  data    the underlying InputStream
     * @param  buf     The buffer with the preloaded data
     * @param  buflen  input size of the buffer
     */
	public PreloadedInputStream( InputStream data, byte[] buf, int buflen )
	{
		super(data);

		mBuf = buf;
		mBufLen = buflen;
		mPos = 0;
	}

	public int read() throws IOException
	{
		// Masked to 0..255 so that a 0xFF byte is not taken as end of stream (-1).
		if(mPos < mBufLen) return mBuf[mPos++] & 0xFF;

		return super.read();
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		int read = 0;

		while( len > 0 && mPos < mBufLen )
		{
			b[off] = mBuf[mPos++];
			off ++;
			len--;
			read++;
		}

		// A request filled entirely from the buffer does not touch the underlying stream.
		if(len <= 0) return read;

		int more = super.read(b, off, len);
		// End of stream after some buffered bytes still reports those bytes.
		if(more < 0) return (read > 0) ? read : -1;

		return read + more;
	}

	public int available() throws IOException
	{
		return (mBufLen - mPos) + super.available();
	}

	public long skip(long n) throws IOException
	{
		int skipped = 0;

		if(mPos < mBufLen)
		{
			skipped = (int)Math.min(mBufLen - mPos, n);
			mPos += skipped;
			n -= skipped;
		}

		if(n <= 0) return skipped;

		return skipped + super.skip(n);
	}

	public synchronized void mark(int readlimit)
	{
		// mark and reset also restore the buffer position, so buffered bytes read after the mark
		// are delivered again.
		super.mark(readlimit);

		mMark = mPos;
	}

	public synchronized void reset() throws IOException
	{
		super.reset();

		mPos = mMark;
	}
}
