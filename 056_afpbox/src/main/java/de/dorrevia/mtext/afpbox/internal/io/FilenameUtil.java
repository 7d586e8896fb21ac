package de.dorrevia.mtext.afpbox.internal.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class for the processing of file- and directorynames. This class supports both, Unix and Windows path separators.
 */
public class FilenameUtil {
  private static final char EXTENSION_SEPARATOR = '.';
  private static final char UNIX_SEPARATOR = '/';
  private static final char WINDOWS_SEPARATOR = '\\';
  
  
  /**
   * Prevents instantiation of this utility class.
   */
  private FilenameUtil() {}
  
  /**
   * Returns the extension part of the filename, i.e. the part behind the last dot character of the filename.
   * 
   * @param filename the name of the file to be processed
   * @return the extension or an empty string, if there is no extension
   */
  public static String getExtension(String filename) {
    int indexOfLastUnixSeparator = filename.lastIndexOf(UNIX_SEPARATOR);
    int indexOfLastWindowsSeparator = filename.lastIndexOf(WINDOWS_SEPARATOR);
    // The extension dot must lie after the last separator of either kind, so "dir.v2/file" has no
    // extension. Without a separator, fromIndex is 0, so a dot at index 0 as in ".profile" is not
    // treated as an extension start.
    int fromIndex = Math.max(0, Math.max(indexOfLastUnixSeparator, indexOfLastWindowsSeparator));
    int index = filename.lastIndexOf(EXTENSION_SEPARATOR);
    return (index > fromIndex) ? filename.substring(index + 1) : "";
  }
  
  /**
   * Returns the file name without any extension.
   * 
   * @param filename the name of the file to be processed
   * @return the name of the file without extension
   */
  public static String removeExtension(String filename) {
    int indexOfLastUnixSeparator = filename.lastIndexOf(UNIX_SEPARATOR);
    int indexOfLastWindowsSeparator = filename.lastIndexOf(WINDOWS_SEPARATOR);
    int fromIndex = Math.max(0, Math.max(indexOfLastUnixSeparator, indexOfLastWindowsSeparator));
    int index = filename.lastIndexOf(EXTENSION_SEPARATOR);
    // This follows the same rule as getExtension, and only the last extension is removed:
    // "archive.tar.gz" gives "archive.tar".
    return (index > fromIndex) ? filename.substring(0, index) : filename;
  }

  /**
   * Check if the file is hidden, i.e. the file name starts with a dot character.
   * 
   * @param filename the name of a file
   * @return <code>true</code>, if the file is a hidden file
   */
  public static boolean isFileHidden(String filename) {
    int indexOfLastUnixSeparator = filename.lastIndexOf(UNIX_SEPARATOR);
    int indexOfLastWindowsSeparator = filename.lastIndexOf(WINDOWS_SEPARATOR);
    // The +1 turns -1 (no separator) into 0. A path ending in a separator, like "dir/", puts the
    // start at the length.
    int indexOfFilenameStart = Math.max(indexOfLastUnixSeparator, indexOfLastWindowsSeparator) + 1;
    
    if (indexOfFilenameStart >= filename.length()) {
      // the filename starts behind the last character in the filepath, this may only happen
      // with a really strange filepath.
      // Therefore we return that the file is not hidden.
      return false;
    }
    char firstChar = filename.charAt(indexOfFilenameStart);
    return firstChar == EXTENSION_SEPARATOR;
  }
  
  
  /**
   * Returns the contents of a directory as a list of files.
   * 
   * @param dir a directory
   * @return the contents (child files) of the directory
   * @throws IOException an exception ocurred
   * @throws FileNotFoundException directory not found
   */
  public static List<File> listDirectory(File dir) throws IOException {
    // A missing path and a path that is not a directory are both reported as
    // FileNotFoundException.
    if (!dir.isDirectory()) {
      throw new FileNotFoundException(String.format("Directory not found: %s", dir));
    }
    
    File[] files = dir.listFiles();
    if (files == null) {
      throw new IOException(String.format("Directory cannot be read: %s", dir));
    }
    // Arrays.asList gives a fixed-size list, so add and remove throw
    // UnsupportedOperationException.
    return Arrays.asList(files);
  }
  

}
