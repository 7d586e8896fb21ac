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
 * Generic class for file search used to collect resources of specified type based on a given {@link FileFilter}.<br>
 * The search stays within root folder, but might uses two configuration files located in the root folder(s):
 * <ul>
 * <li>preferred.cfg: Collects sub folder names within this configuration. If this list is not empty, only the above entries will be searched
 * for resources, all other folders will be skipped (allowed folders can include subfolders)</li>
 * <li>blacklist.cfg: Collects sub folder names within this configuration. If this list is not empty, all above entries will be skipped.
 * Blacklisted folders might be part of preferred folders.</li>
 * </ul>
 * Each entry in any config file may only reference to a single folder name. Lines starting with '#' are ignored.
 *
 * @param <T> Generic type of the resource
 */
public abstract class AbstractFileSearch<T> {

  /** Entries for root folder(s) */
  private final File[] mRootFolders;

  /** Optional filter for files */
  protected FileFilter mFileFilter;

  /** List of sub folder names to skip */
  protected List<String> mBlackList;

  /** List of sub folder names to search */
  private List<String> mPreferredFolders;

  /**
   * Applied while listing a folder, before shouldVisit and accept, so it can also hide folders
   * from recursion.
   */
  private FileFilter mListFilesFilter;

  private boolean mShouldReturnFolders;

  /**
   * Collects the specified resource from given root folder
   *
   * @param filter Filter for accepting entries
   * @param fs Root file / folder
   * @throws ResourceNotAvailableException
   */
  public AbstractFileSearch(final FileFilter filter, final File... fs) throws ResourceNotAvailableException {
    this.mRootFolders = fs;
    // The constructor does not read the config files. Call init() before getFiles for
    // blacklist.cfg and preferred.cfg to take effect.
    this.setFileFilter(filter);
    this.checkRootFolder();
  }

  /**
   * Issue actual work like loading configuration files.
   */
  public void init() throws ResourceNotAvailableException {
    // Entries from every root folder go into one shared list, so an entry in any root's config
    // applies to all roots.
    this.loadConfigContent("blacklist.cfg", ConfigLoadMode.BLACKLIST);
    this.loadConfigContent("preferred.cfg", ConfigLoadMode.PREFERRED);
  }

  /**
   * Load content from given config file, separate each line entry, trim whitespace and add above to either preferred or blacklisted folder names.
   *
   * @param configFileName Name of configuration file
   * @param loadMode Load mode
   * @throws ResourceNotAvailableException
   */
  private void loadConfigContent(final String configFileName, final ConfigLoadMode loadMode) throws ResourceNotAvailableException {
    for (final File root : this.mRootFolders) {
      final File configuration = new File(root, configFileName);
      if (configuration.exists()) {
        // Each line is trimmed and lines starting with '#' are skipped. A blank line is kept and
        // adds an empty name.
        try (final Stream<String> lines = Files.lines(configuration.toPath())) {
          lines.forEach(f -> {
            f = f.trim();
            if (!f.startsWith("#")) {
              if (ConfigLoadMode.PREFERRED.equals(loadMode)) {
                this.addToPreferredFolders(f);
              } else {
                this.addToBlackList(f);
              }
            }
          });
        } catch (final IOException e) {
          // Keeps the original IOException as the cause.
          throw new ResourceNotAvailableException("Config file (" + configFileName + ") load failed. " + e.getMessage(), e);
        }
      }
    }
  }

  /**
   * Check if all root folders are available.
   *
   * @throws ResourceNotAvailableException
   */
  private void checkRootFolder() throws ResourceNotAvailableException {
    if (this.mRootFolders == null) {
      throw new ResourceNotAvailableException("Given root folder is null.");
    }
    for (final File rootFolder : this.mRootFolders) {
      // Stops at the first root that is missing or is not a directory; later roots are not
      // checked.
      if (!rootFolder.exists() || !rootFolder.isDirectory()) {
        throw new ResourceNotAvailableException("Following given resource is not an available directory: " + rootFolder.getPath());
      }
    }
  }

  /**
   * Collects all files available from root folder, optionally processed by the collected filters.
   *
   * @return Collection of files.
   */
  public Collection<T> getFiles() {
    final Collection<T> params = new ArrayList<>();
    for (final File rootFolder : this.mRootFolders) {
      // Hook for subclasses, called before each root is traversed.
      this.setCurrentRoot(rootFolder);
      this.loadFilesFrom(rootFolder, params);
    }
    return params;
  }

  protected void setCurrentRoot(final File rootFolder) {
    // called before iterating files
  }

  /**
   * Collects all files available from given directory, optionally processed by the collected filters. Method is recursive, using default filter set.
   *
   * @param dir Recursively iterated directory
   * @param params Collection of files.
   */
  protected void loadFilesFrom(final File dir, final Collection<T> params) {
    if (dir == null || !dir.exists()) {
      return;
    }
    final File[] dirFiles = this.getFolderFiles(dir);
    if (dirFiles == null) {
      return;
    }
    for (final File file : dirFiles) {
      // A directory goes to shouldVisit first. A directory that is not visited falls through to
      // accept, which adds it only in folder mode.
      if (this.shouldVisit(file)) {
        this.loadFilesFrom(file, params);
      } else if (this.accept(file)) {
        params.add(this.createResultResource(file));
      }
    }
  }

  /**
   * Creates the resource for given file. Has to be implemented for file types differing from {@link File}.
   *
   * @param file File to wrap in resource
   * @return Entry
   */
  protected abstract T createResultResource(File file);

  /**
   * Retrieve list of files from given folder. This method can be overwritten by implementing class to ignore or modify the content of given
   * folder.<br>
   * This implementation supports a {@link #setListFilesFilter(FileFilter) file filter for files} to be recognized.
   *
   * @param folder Folder to list files from
   * @return List of files.
   */
  protected File[] getFolderFiles(final File folder) {
    if (this.mListFilesFilter != null) {
      return folder.listFiles(this.mListFilesFilter);
    } else {
      return folder.listFiles();
    }
  }

  /**
   * Decides if given file should be visited (recursive).
   *
   * @param file File
   * @return <code>true</code> if file shall be visited.
   */
  protected boolean shouldVisit(final File file) {
    // In folder mode directories are never descended into, so only the direct subfolders of each
    // root are returned.
    if (file.isDirectory()) {
      if (this.shouldBeFolderSkipped(file.getName())) {
        return false;
      }
      if (this.mShouldReturnFolders) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * Tests whether or not the specified file should be included in a file list.
   *
   * @param file File
   * @return <code>true</code> when it can be added to result list
   */
  protected boolean accept(final File file) {
    // if in black list --> false
    if (this.isInBlackList(file.getName())) {
      return false;
    }

    // Reached for a directory in file mode only when shouldVisit refused it, so that directory is
    // not added.
    if (file.isDirectory()) {
      if (this.shouldBeFolderSkipped(file.getName())) {
        return false;
      }
      if (this.mShouldReturnFolders) {
        return true;
      }
    } else if (this.mFileFilter == null || this.mFileFilter.accept(file)) {
      return true;
    }
    return false;
  }

  /**
   * The blacklist wins over the preferred list. Both match exact, case-sensitive names at every
   * depth. Example: with "a" preferred, root/a/b is searched only if "b" is also listed.
   */
  private boolean shouldBeFolderSkipped(final String folderName) {
    boolean shouldBeFolderSkipped = false;
    // if in black list --> skip
    if (this.isInBlackList(folderName)) {
      shouldBeFolderSkipped = true;
    } else if (Utils.isNotEmpty(this.mPreferredFolders)) {
      shouldBeFolderSkipped = !this.mPreferredFolders.contains(folderName);
    }
    return shouldBeFolderSkipped;
  }

  private boolean isInBlackList(final String folderName) {
    if (this.mBlackList != null) {
      for (final String blackListFolder : this.mBlackList) {
        if (blackListFolder.equals(folderName)) {
          return true;
        }
      }
    }
    return false;
  }

  public void addToBlackList(final String... skipedFolders) {
    if (skipedFolders == null) {
      return;
    }
    if (this.mBlackList == null) {
      this.mBlackList = new ArrayList<>();
    }
    for (final String entry : skipedFolders) {
      this.mBlackList.add(entry);
    }
  }

  /**
   * List.remove drops only the first occurrence, so a name that was added twice stays blacklisted.
   */
  public void removeFromBlackList(final String entry) {
    if (this.mBlackList != null) {
      this.mBlackList.remove(entry);
    }
  }

  public void addToPreferredFolders(final String... preferredFolders) {
    if (preferredFolders == null) {
      return;
    }
    // "lib" is added only when the list is first created. As soon as any preferred name exists,
    // "lib" stays searchable. With no preferred names, every folder is allowed.
    if (this.mPreferredFolders == null) {
      this.mPreferredFolders = new ArrayList<>();

      // "lib" is always a preferred folder
      this.mPreferredFolders.add("lib");
    }
    for (final String entry : preferredFolders) {
      this.mPreferredFolders.add(entry);
    }
  }

  public void setFileFilter(final FileFilter filter) {
    this.mFileFilter = filter;
  }

  /**
   * Specify a filter for {@link File#listFiles(FileFilter)}.
   *
   * @param listFilesFilter
   */
  public void setListFilesFilter(final FileFilter listFilesFilter) {
    this.mListFilesFilter = listFilesFilter;
  }

  /**
   * Switch file mode (file search) to results of folders (folder search).<br>
   * Defaulting to <code>false</code>, so all files of given root folder and its subdirectories are looked for.
   *
   * @param shouldReturnFolders <code>false</code> to look for files, <code>true</code> to look for folders.
   */
  public void setShouldReturnFolders(final boolean shouldReturnFolders) {
    // Setting this to true also stops recursion, because shouldVisit refuses every directory.
    this.mShouldReturnFolders = shouldReturnFolders;
  }

  private enum ConfigLoadMode {
    BLACKLIST,
    PREFERRED;
  }

}
