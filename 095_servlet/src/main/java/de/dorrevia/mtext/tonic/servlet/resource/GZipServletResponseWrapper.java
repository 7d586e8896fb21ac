package de.dorrevia.mtext.tonic.servlet.resource;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * A response whose content is gzipped through a {@link GZipServletOutputStream}; the listener is
 * told before the first byte is written. The content length is left out, as it changes, and
 * {@link #close()} ends the gzip stream once all content is written.
 */
public class GZipServletResponseWrapper extends HttpServletResponseWrapper {

	private final GZipServletFilter.WritingListener mWritingListener;

	private GZipServletOutputStream mGzipOutputStream;

	private PrintWriter mPrintWriter;

	public GZipServletResponseWrapper(HttpServletResponse response, GZipServletFilter.WritingListener writingListener) {
		super(response);
		mWritingListener = writingListener;
	}

	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (mPrintWriter != null)
			throw new IllegalStateException("getWriter() has already been called.");
		return getGZipOutputStream();
	}

	@Override
	public PrintWriter getWriter() throws IOException {
		if (mPrintWriter == null) {
			if (mGzipOutputStream != null)
				throw new IllegalStateException("getOutputStream() has already been called.");
			mPrintWriter = new PrintWriter(new OutputStreamWriter(getGZipOutputStream(), getCharacterEncoding()));
		}
		return mPrintWriter;
	}

	private GZipServletOutputStream getGZipOutputStream() throws IOException {
		if (mGzipOutputStream == null) {
			mGzipOutputStream = new GZipServletOutputStream(getResponse().getOutputStream());
			mGzipOutputStream.setWritingListener(mWritingListener);
		}
		return mGzipOutputStream;
	}

	@Override
	public void setContentLength(int len) {
	}

	@Override
	public void setContentLengthLong(long len) {
	}

	@Override
	public void setHeader(String name, String value) {
		if (!"Content-Length".equalsIgnoreCase(name))
			super.setHeader(name, value);
	}

	@Override
	public void addHeader(String name, String value) {
		if (!"Content-Length".equalsIgnoreCase(name))
			super.addHeader(name, value);
	}

	@Override
	public void flushBuffer() throws IOException {
		if (mPrintWriter != null)
			mPrintWriter.flush();
		if (mGzipOutputStream != null)
			mGzipOutputStream.flush();
		super.flushBuffer();
	}

	/**
	 * Ends the gzip stream (writes its trailer); does nothing when no content was asked for.
	 */
	public void close() throws IOException {
		if (mPrintWriter != null)
			mPrintWriter.close();
		else if (mGzipOutputStream != null)
			mGzipOutputStream.close();
	}
}
