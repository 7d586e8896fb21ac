/*
 * For each request, creates a file in the fixed directory, named by the filename factory, and
 * returns a stream to it that the caller must close. An existing file of that name is truncated.
 */
package de.dorrevia.mtext.pclbox.io.out;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class FileOutputStreamFactory<R> implements OutputStreamFactory<R> {

	private final File mDir;
	private final FilenameFactory<R> mFilenameFactory;

	public FileOutputStreamFactory(File dir, FilenameFactory<R> filenameFactory) {
		mDir = dir;
		mFilenameFactory = filenameFactory;
	}

	@Override
	@SuppressFBWarnings("SECPTI")
	public OutputStream newOutputStream(R request) throws IOException {
		String filename = mFilenameFactory.newFilename(request);
		File file = new File(mDir, filename);
		return new FileOutputStream(file);
	}
}
