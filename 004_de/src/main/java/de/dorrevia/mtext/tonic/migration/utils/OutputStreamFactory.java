package de.dorrevia.mtext.tonic.migration.utils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Interface to control the creation of an {@link OutputStream},
 * which can be used as a target of a migration.
 */
@SuppressFBWarnings("SECPTI")
public interface OutputStreamFactory {

	/**
	 * Checks, if a file given by <code>filename</code> already exists.
	 */
	boolean alreadyExists(String filename);

	/**
	 * Creates a new OutputStream for a file with the given <code>filename</code>.
	 * @throws java.io.IOException If any I/O error occurs.
	 */
	OutputStream newOutputStream(String filename) throws IOException;

	/**
	 * Implementation of an {@link OutputStreamFactory} that writes to the given directory
	 * and tracks the filenames.
	 */
	final class Directory implements OutputStreamFactory {
		private final File mDir;
		private final Set<String> mFilenames = new LinkedHashSet<String>();

		public Directory(File dir) {
			mDir = dir;
		}

		/**
		 * Only checks names handed out by this instance, not files already on disk.
		 */
		@Override
		public boolean alreadyExists(String filename) {
			return mFilenames.contains(filename);
		}

		@Override
		public OutputStream newOutputStream(String filename) throws IOException {
			// Recorded before opening, so a name counts as used even if opening fails; the caller
			// must close the stream.
			mFilenames.add(filename);
			return new FileOutputStream(new File(mDir, filename));
		}

		/**
		 * Returns the files for which streams were created.
		 */
		public List<File> getFiles() {
			// Each name once, in the order first created.
			return mFilenames.stream().map((filename) -> new File(mDir, filename)).collect(Collectors.toList());
		}
	}
}
