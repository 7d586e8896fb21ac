/*
 * Writes each request as a new entry of one shared zip stream. newOutputStream starts an entry
 * named by the factory and returns a view that forwards writes to it. Each view must be closed
 * before the next request, since putNextEntry closes any open entry itself.
 */
package de.dorrevia.mtext.pclbox.io.out;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipOutputStreamFactory<R> implements OutputStreamFactory<R> {

	private final ZipOutputStream mZipOut;
	private final FilenameFactory<R> mEntryNameFactory;

	public ZipOutputStreamFactory(ZipOutputStream zipOut, FilenameFactory<R> entryNameFactory) throws IOException {
		mZipOut = zipOut;
		mEntryNameFactory = entryNameFactory;
	}

	@Override
	public OutputStream newOutputStream(R request) throws IOException {
		String entryName = mEntryNameFactory.newFilename(request);
		ZipEntry entry = new ZipEntry(entryName);
		mZipOut.putNextEntry(entry);
		return new OutputStreamAdapter();
	}

	private class OutputStreamAdapter extends OutputStream {

		@Override
		public void write(int b) throws IOException {
			mZipOut.write(b);
		}

		@Override
		public void write(byte[] b) throws IOException {
			mZipOut.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			mZipOut.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			mZipOut.flush();
		}

		@Override
		public void close() throws IOException {
			// Ends only the entry; the archive stays open for its owner to close.
			mZipOut.closeEntry();
		}
	}
}
