/*
 * Wraps a servlet output stream so that every byte written passes through a GZIPOutputStream over
 * the given output. Each write method first notifies an optional WritingListener, which lets the
 * filter set headers before compressed data reaches the client. That listener must therefore be
 * set before the first write to have any effect.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/** A wrapper for a {@link OutputStream} that gzips all the data written to it.
 */
public class GZipServletOutputStream extends ServletOutputStream {

	private GZIPOutputStream mGzipOutputStream = null;

	private WriteListener mWriteListener;

	private GZipServletFilter.WritingListener mWritingListener;

	public GZipServletOutputStream(OutputStream output) throws IOException {
		mGzipOutputStream = new GZIPOutputStream(output);

		if (mWriteListener != null) {
			mWriteListener.onWritePossible();
		}
	}

	@Override
	public void close() throws IOException {
		// Closing finishes the gzip stream, writing its trailer, and closes the wrapped output;
		// data written afterwards cannot be decompressed as part of the same response.
		mGzipOutputStream.close();
	}

	@Override
	public void flush() throws IOException {
		mGzipOutputStream.flush();
	}

	@Override
	public void write(byte[] b) throws IOException {
		if (mWritingListener != null) {
			mWritingListener.beforeWritingStart();
		}

		mGzipOutputStream.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (mWritingListener != null) {
			mWritingListener.beforeWritingStart();
		}

		mGzipOutputStream.write(b, off, len);
	}

	@Override
	public void write(int b) throws IOException {
		if (mWritingListener != null) {
			mWritingListener.beforeWritingStart();
		}

		mGzipOutputStream.write(b);
	}

	@Override
	public boolean isReady() {
		// The field is set in the constructor, so this reports true for any constructed instance.
		return mGzipOutputStream != null;
	}

	@Override
	public void setWriteListener(WriteListener writeListener) {
		this.mWriteListener = writeListener;
		try {
			// Since the stream is always ready, onWritePossible is invoked immediately; an
			// IOException from it is reported through onError instead of being thrown.
			writeListener.onWritePossible();
		} catch (IOException e) {
			writeListener.onError(e);
		}
	}

	public void setWritingListener(GZipServletFilter.WritingListener writingListener) {
		this.mWritingListener = writingListener;
	}

}
