package de.dorrevia.mtext.tonic.utils.search;

import java.io.File;
import java.io.FileFilter;
import java.util.Collection;

/**
 * Implementation for {@link AbstractFileSearch}. Aims to store {@link File}s.
 * 
 * @see AbstractFileSearch
 * 
 */
public class FileSearch extends AbstractFileSearch<File> {

  public static final String XML_FILE_SUFFIX = ".xml";
  public static final String CFG_FILE_SUFFIX = ".cfg";
  public static final String TEMPLATE_FILE_SUFFIX = ".template";
  
  /**
   * Collects XML files from given root folder
   * 
   * @param fs Root file / folder
   */
  public FileSearch(final File... fs) throws ResourceNotAvailableException {
    // By default only names ending in ".xml" are collected.
    this(new FileSuffixFilter(XML_FILE_SUFFIX), fs);
  }

  /**
   * Collects the specified resource from given root folder
   * 
   * @param fs Root file / folder
   * @param filter Filter for accepting entries
   */
  public FileSearch(final FileFilter filter, final File... fs) throws ResourceNotAvailableException {
    super(filter, fs);
  }

  /**
   * Returns the given file itself as resource.
   */
  @Override
  protected File createResultResource(final File f) {
    return f;
  }

  /**
   * Runs a full search on every call and returns the first match in root order, or null if there
   * is none. A null fileName throws NullPointerException.
   */
  public File findFile(final String fileName) {
    File result = null;
    final Collection<File> files = this.getFiles();
    for (final File file : files) {
      if (fileName.equals(file.getName())) {
        result = file;
        break;
      }
    }
    return result;
  }
  
  /**
   * File filter for specified suffixes
   * 
   */
  public static class FileSuffixFilter implements FileFilter {
    private final String[] mSuffixes;

    /**
     * Creates the filter
     * 
     * @param suffix Allowed file suffixes
     */
    public FileSuffixFilter(final String... suffix) {
      this.mSuffixes = suffix;
    }

    @Override
    public boolean accept(final File pathname) {
      final String name = pathname.getName();
      for (final String suffix : this.mSuffixes) {
        // Case-sensitive, so "a.XML" does not match ".xml". An empty suffix matches every name.
        // With no suffixes given, every file is rejected.
        if (name.endsWith(suffix)) {
          return true;
        }
      }
      return false;
    }

  }
}
