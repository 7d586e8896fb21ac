/*
 * Creates one output file per request in a fixed directory, asking the filename factory for each
 * file's name.
 */
package de.dorrevia.mtext.afpbox.io.out;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class FileOutputStreamFactory<R> implements OutputStreamFactory<R>
{
	private final File mDir;
	private final FilenameFactory<R> mFilenameFactory;

	public FileOutputStreamFactory(File dir, FilenameFactory<R> filenameFactory)
	{
		mDir = dir;
		mFilenameFactory = filenameFactory;
	}

	@SuppressFBWarnings("SECPTI")
	@Override
	public OutputStream newOutputStream(R request) throws IOException
	{
		String filename = mFilenameFactory.newFilename(request);
		// The name is resolved relative to mDir, so it may also contain subdirectory parts.
		File file = new File(mDir, filename);
		// FileOutputStream creates or truncates the file, and it throws if the target directory
		// does not exist.
		return new FileOutputStream(file);
	}
}
