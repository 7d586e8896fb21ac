/*
 * Writes each request as a new entry in a shared zip stream. newOutputStream starts an entry named
 * by the factory and returns a stream that writes into it. Entries appear in the order in which
 * they are requested. The zip stream itself is never finished or closed here, so its owner must do
 * that.
 */
package de.dorrevia.mtext.afpbox.io.out;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipOutputStreamFactory<R> implements OutputStreamFactory<R>
{
	private final ZipOutputStream mZipOut;
	private final FilenameFactory<R> mEntryNameFactory;

	public ZipOutputStreamFactory(ZipOutputStream zipOut, FilenameFactory<R> entryNameFactory) throws IOException
	{
		mZipOut = zipOut;
		mEntryNameFactory = entryNameFactory;
	}

	@Override
	public OutputStream newOutputStream(R request) throws IOException
	{
		String entryName = mEntryNameFactory.newFilename(request);
		ZipEntry entry = new ZipEntry(entryName);
		mZipOut.putNextEntry(entry);
		return new OutputStreamAdapter();
	}

	/**
	 * Forwards writes to the shared zip stream, so that closing the returned stream ends only the
	 * current entry and not the whole archive.
	 */
	private class OutputStreamAdapter extends OutputStream
	{
		@Override
		public void write(int b) throws IOException
		{
			mZipOut.write(b);
		}

		@Override
		public void write(byte[] b) throws IOException
		{
			mZipOut.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			mZipOut.write(b, off, len);
		}

		@Override
		public void flush() throws IOException
		{
			mZipOut.flush();
		}

		@Override
		public void close() throws IOException
		{
			// closeEntry, not close, keeps the archive open for the entries that follow.
			mZipOut.closeEntry();
		}
	}
}
