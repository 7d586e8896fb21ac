package de.dorrevia.mtext.tonic.utils.search;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;

/**
 * A class for collecting files which comply with the filter described by the
 * {@link #setFileFilter(FileFilter) filter} in the folders specified as the
 * constructor parameter.
 */
public class FileSearch extends AbstractFileSearch<File> {
	public static final String XML_FILE_SUFFIX = ".xml";
	public static final String CFG_FILE_SUFFIX = ".cfg";
	public static final String TEMPLATE_FILE_SUFFIX = ".template";
	
	/**
	 * Constructor.
	 * 
	 * @param rootFolder
	 *            the path to the root folder of the file search.
	 * @throws ResourceNotAvailableException
	 */
	public FileSearch(final File... rootFolder) throws ResourceNotAvailableException {
		// Without an explicit filter, only names ending in ".xml" are accepted.
		this(new FileSuffixFilter(XML_FILE_SUFFIX), rootFolder);
	}

	public FileSearch(final FileFilter fileFilter, final File... rootFolder) throws ResourceNotAvailableException {
		super(fileFilter, rootFolder);
	}

	@Override
	protected File createResultResource(File file) {
		return file;
	}

	public File findFile(final String fileName) {
		// Runs a full search on every call and returns the first exact, case-sensitive name match
		// in search order, or null.
		Collection<File> files = getFiles();
		for (File file : files) {
			if (fileName.equals(file.getName())) {
				return file;
			}
		}
		return null;
	}

	public static class FileSuffixFilter implements FileFilter {
		
		private final String[] mSuffixes;

		public FileSuffixFilter(final String... suffix) {
			mSuffixes = suffix;
		}
		
		@Override
		public boolean accept(File pathname) {
			String name = pathname.getName();
			for (String suffix : mSuffixes) {
				// This is a case-sensitive suffix test. With no suffixes given, nothing is
				// accepted.
				if (name.endsWith(suffix)) {
					return true;
				}
			}
			return false;
		}
	}
}
