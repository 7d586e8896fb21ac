/*
 * Keeps temporary byte blobs, keyed by object, in one append-only temp file. Each written stream
 * is buffered in memory, appended to the end of the file on close, and recorded as a position and
 * a length. A read seeks to that range and returns a copy held in memory. delete drops only the
 * key, so the file keeps growing until close deletes it.
 */
package de.dorrevia.mtext.afpbox.io.temp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FileTempStorage implements TempStorage
{
	/**
	 * Byte range of one stored blob inside the temp file.
	 */
	private static final class TempFileItem
	{
		public final long mPosition;
		public final int mLength;

		public TempFileItem(long position, int length)
		{
			mPosition = position;
			mLength = length;
		}
	}

	/**
	 * Lets ByteArrayOutputStream.writeTo append directly to the RandomAccessFile at its current
	 * pointer.
	 */
	private final class OutputStreamAdapter extends OutputStream
	{
		@Override
		public void write(int b) throws IOException
		{
			mRandomAccessFile.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			mRandomAccessFile.write(b, off, len);
		}
	}

	private File mTempFile;
	private RandomAccessFile mRandomAccessFile;
	private OutputStreamAdapter mOutputStreamAdapter = new OutputStreamAdapter();
	private final Map<Object, TempFileItem> mItems = new HashMap<>();

	public FileTempStorage() throws IOException
	{
		mTempFile = File.createTempFile("afpbox_", ".tmp");
		mRandomAccessFile = new RandomAccessFile(mTempFile, "rw");
	}

	@Override
	public Collection<Object> getKeys()
	{
		return Collections.unmodifiableSet(mItems.keySet());
	}

	@Override
	public InputStream newInputStream(Object key) throws IOException
	{
		TempFileItem item = mItems.get(key);
		// An unknown or deleted key yields null instead of an exception.
		if (item == null)
		{
			return null;
		}

		// Writes and reads share a single file pointer, so each read must seek to its blob first.
		mRandomAccessFile.seek(item.mPosition);
		byte[] data = new byte[item.mLength];
		mRandomAccessFile.readFully(data);
		return new ByteArrayInputStream(data);
	}

	@Override
	public OutputStream newOutputStream(Object key) throws IOException
	{
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Nothing reaches the file before close, so a stream that is never closed stores nothing
		// under its key.
		return new FilterOutputStream(baos)
		{
			@Override
			public void close() throws IOException
			{
				super.close();

				// Appending at the end never overwrites earlier blobs. For example, if 100 bytes
				// are already stored, a 40-byte blob gets position 100 and length 40.
				mRandomAccessFile.seek(mRandomAccessFile.length());
				long start = mRandomAccessFile.getFilePointer();
				baos.writeTo(mOutputStreamAdapter);
				int length = (int) (mRandomAccessFile.getFilePointer() - start);
				// Writing the same key again replaces its range, and the old bytes remain in the
				// file unreferenced.
				mItems.put(key, new TempFileItem(start, length));
			}
		};
	}

	@Override
	public void delete(Object key) throws IOException
	{
		mItems.remove(key);
	}

	@Override
	public void close() throws IOException
	{
		mRandomAccessFile.close();
		mTempFile.delete();
	}

	@Override
	protected void finalize() throws Throwable
	{
		close();
	}
}
