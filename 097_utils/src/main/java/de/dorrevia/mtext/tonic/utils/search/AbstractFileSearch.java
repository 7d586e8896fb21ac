package de.dorrevia.mtext.tonic.utils.search;

import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/**
 * A class for collecting files which comply with the filter described by the
 * {@link #setFileFilter(FileFilter) filter} in the folders specified as the
 * constructor parameter.
 */
public abstract class AbstractFileSearch<T> {

	/** Paths to the root folders of the file search. */
	private final File[] mRootFolders;

	/** The file filter. */
	protected FileFilter mFileFilter;

	/** The list of skipped folders. */
	protected List<String> mBlackList;

	/** The list of preferred folders to be visited. See {@link #addToPreferredFolders(String...) addToPreferredFolders(...)} */
	private List<String> mPreferredFolders;

	/** The {@link FileFilter} which is delegate while listing files. I.e. to reduce the amount of files  */
	private FileFilter mListFilesFilter;

	/** Defines whether folders are returned as results instead of being visited */
	private boolean mShouldReturnFolders;

	/** Selects the list a config file's lines are added to. */
	private enum ConfigLoadMode { BLACKLIST, PREFERRED }

	/**
	 * Constructor.
	 * 
	 * @param fileFilter
	 * @param rootFolders
	 *            the paths to the root folder of the file search.
	 * @throws ResourceNotAvailableException
	 */
	public AbstractFileSearch(FileFilter fileFilter, File... rootFolders) throws ResourceNotAvailableException {
		mRootFolders = rootFolders;
		setFileFilter(fileFilter);
		// Fails construction on a null array or on any root that is missing or not a directory.
		// getFiles and init iterate the roots without checking them again.
		checkRootFolder();
	}

	/**
	 * Reads blacklist.cfg, then preferred.cfg, from every root; a root without them is skipped.
	 * Each call adds the entries again, so repeated calls leave duplicates.
	 */
	public void init() throws ResourceNotAvailableException {
		loadConfigContent("blacklist.cfg", ConfigLoadMode.BLACKLIST);
		loadConfigContent("preferred.cfg", ConfigLoadMode.PREFERRED);
	}

	private void loadConfigContent(final String configFileName, final ConfigLoadMode loadMode) throws ResourceNotAvailableException {
		for (File root : mRootFolders) {
			File configuration = new File(root, configFileName);
			if (configuration.exists()) {
				try (Stream<String> readLines = Files.lines(configuration.toPath())) {
					readLines.forEach(line -> {
						// Lines are trimmed before the "#" test, so indented comment lines are
						// dropped as well.
						line = line.trim();
						if (!line.startsWith("#")) {
							if (ConfigLoadMode.PREFERRED.equals(loadMode)) {
								addToPreferredFolders(line);
							} else {
								addToBlackList(line);
							}
						}
					});

				} catch (IOException e) {
					// Any read failure aborts the whole load, naming the config file and keeping
					// the cause.
					throw new ResourceNotAvailableException("Config file (" + configFileName + ") load failed. " + e.getMessage(), e);
				}
			}
		}
	}

	private void checkRootFolder() throws ResourceNotAvailableException {
		if (mRootFolders == null) {
			throw new ResourceNotAvailableException("Given root folder is null.");
		}

		for (File root : mRootFolders) {
			if (!root.exists() || !root.isDirectory()) {
				throw new ResourceNotAvailableException(
						"Following given resource is not an available directory: " + root.getPath());
			}
		}
	}

	/**
	 * Results of all roots go into one list in root order. setCurrentRoot runs before each root so
	 * subclasses can tag results with it.
	 */
	public Collection<T> getFiles() {
		Collection<T> params = new ArrayList<>();

		for (File root : mRootFolders) {
			setCurrentRoot(root);
			loadFilesFrom(root, params);
		}

		return params;
	}
	
	/**
	 * Hook that is called before each root is walked; it does nothing here.
	 */
	protected void setCurrentRoot(File root) { }

	/**
	 * Collects the accepted files from the specified folder, descending into visited subfolders.
	 * 
	 * @param folder
	 *            The folder to search the files in.
	 */
	protected void loadFilesFrom(File folder, Collection<T> params) {
		// Missing folders and a null listFiles result, e.g. on an I/O error, end this branch
		// silently.
		if (folder == null || !folder.exists()) {
			return;
		}

		File[] loadedFiles = getFolderFiles(folder);
		if (loadedFiles == null) {
			return;
		}

		// An entry is either descended into or tested by accept, never both. shouldVisit is false
		// for every folder once folders are returned.
		for (File file : loadedFiles) {
			if (shouldVisit(file)) {
				loadFilesFrom(file, params);
			} else if (accept(file)) {
				params.add(createResultResource(file));
			}
		}
	}
	
	protected abstract T createResultResource(File file);

	protected File[] getFolderFiles(File folder) {
		// The list filter works inside listFiles, so entries it rejects are neither visited nor
		// accepted.
		return mListFilesFilter != null ? folder.listFiles(mListFilesFilter) : folder.listFiles();
	}

	/**
	 * Indicates whether the file visitor should visit the file specified as parameter.
	 * 
	 * @param file
	 *            the file to be checked
	 * @return true if the file visitor should visit the file specified as parameter.
	 */
	protected boolean shouldVisit(File file) {
		if (file.isDirectory()) {
			if (shouldBeFolderSkipped(file.getName())) {
				return false;
			}
			if (mShouldReturnFolders) { // Avoid deep nested search
				return false;
			}
			return true;
		}
	
		return false;
	}

	/**
	 * The blacklist is matched against file names too. Directories are accepted only when folders
	 * are returned, and mFileFilter is never applied to them. A null filter accepts every file.
	 */
	protected boolean accept(File file) {
		if (isInBlackList(file.getName())) {
			return false;
		}
		if (file.isDirectory()) {
			if (shouldBeFolderSkipped(file.getName())) {
				return false;
			}
			if (mShouldReturnFolders) {
				return true;
			}
		} else if (mFileFilter == null || mFileFilter.accept(file)) {
			return true;
		}

		return false;
	}

	/**
	 * The blacklist wins over preferred folders. Once the preferred list exists it always holds
	 * "lib", so every other folder not named in it is skipped. Names are compared exactly.
	 */
	private boolean shouldBeFolderSkipped(final String folderName) {
		boolean shouldBeFolderSkipped = false;
		if (isInBlackList(folderName)) {
			shouldBeFolderSkipped = true;
		} else if (Utils.isNotEmpty(mPreferredFolders)) {
			shouldBeFolderSkipped = !mPreferredFolders.contains(folderName);
		}
		return shouldBeFolderSkipped;
	}

	private boolean isInBlackList(final String folderName) {
		if (mBlackList != null) {
			for (String blackListFolder : mBlackList) {
				if (blackListFolder.equals(folderName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds the given folders to the blacklist of folders to be skipped.
	 * 
	 * @param skipedFolders
	 *            the name of the folders to be skipped
	 */
	public void addToBlackList(String... skipedFolders) {
		// A null array is ignored, and duplicate names are kept.
		if (skipedFolders == null) {
			return;
		}
		if (mBlackList == null) {
			mBlackList = new ArrayList<>();
		}
		for (String name : skipedFolders) {
			mBlackList.add(name);
		}
	}

	public void removeFromBlackList(String entry) {
		if (mBlackList != null) {
			// Only the first matching entry is removed, so a duplicate still blocks the name.
			mBlackList.remove(entry);
		}
	}

	/**
	 * Adds the given folder names to the list of folders, which should be searched exclusively.
	 * All other folders should be skipped. If "lib" is used and not excluded through {@link #addToBlackList(String...)} 
	 * "lib" is always set as preferred folder too.
	 * @param preferredFolders the names of folders, which should be searched exclusively 
	 */
	public void addToPreferredFolders(String... preferredFolders) {
		if (preferredFolders == null) {
			return;
		}
		// "lib" is added once, when the list is first created, so a created list is never empty.
		if (mPreferredFolders == null) {
			mPreferredFolders = new ArrayList<>();
			mPreferredFolders.add("lib");
		}
		for (String name : preferredFolders) {
			mPreferredFolders.add(name);
		}
	}

	public void setFileFilter(FileFilter fileFilter) {
		this.mFileFilter = fileFilter;
	}
	
	/**
	 * Sets the {@link FileFilter} which is delegate while listing files. I.e. to reduce the amount of files.
	 * @param filter
	 */
	public void setListFilesFilter(FileFilter filter) {
		mListFilesFilter = filter;
	}

	public void setShouldReturnFolders(boolean shouldReturnFolders) {
		mShouldReturnFolders = shouldReturnFolders;
	}
}
