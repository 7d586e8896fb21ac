/*
 * Opens a fresh FileInputStream on the stored file at each call, so the same file can be read
 * again from its start.
 */
package de.dorrevia.mtext.afpbox.io.in;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileInputStreamFactory implements InputStreamFactory
{
	private File mFile;

	public FileInputStreamFactory(File file)
	{
		mFile = file;
	}

	@Override
	public InputStream newInputStream() throws IOException
	{
		// The caller owns and must close each returned stream.
		return new FileInputStream(mFile);
	}

	@Override
	public String toString()
	{
		return "FileInputStreamFactory [" + mFile + "]";
	}
}
