package de.dorrevia.mtext.afpbox.internal.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class FilenameUtil {

    /**
     * The extension separator character.
     */
    private static final char EXTENSION_SEPARATOR = '.';

    /**
     * The Unix separator character.
     */
    private static final char UNIX_SEPARATOR = '/';
    
    /**
     * The Windows separator character.
     */
    private static final char WINDOWS_SEPARATOR = '\\';
    
    /**
     * Instances should NOT be constructed in standard programming.
     */
    private FilenameUtil() {
    }

    /**
     * Gets the extension of a filename.
     *
     * @param filename the filename to retrieve the extension of.
     * @return the extension of the file or an empty string if none exists.
     */
    public static String getExtension(String filename) {
        int indexOfLastUnixSeparator = filename.lastIndexOf(UNIX_SEPARATOR);
        int indexOfLastWindowsSeparator = filename.lastIndexOf(WINDOWS_SEPARATOR);
        // Only a dot after the last separator of either kind counts, so "dir.v1/file" has no
        // extension. The floor of 0 also rejects a dot at index 0: ".profile" yields "" while
        // "a/.profile" yields "profile".
        int fromIndex = Math.max(0, Math.max(indexOfLastUnixSeparator, indexOfLastWindowsSeparator));

        int index = filename.lastIndexOf(EXTENSION_SEPARATOR);
        return (index > fromIndex) ? filename.substring(index + 1) : "";
    }
    
    /**
     * Removes the extension from a filename.
     *
     * @param filename the filename to query
     * @return the filename minus the extension or unchanged when no extension is contained
     */
    public static String removeExtension(String filename) {
        int indexOfLastUnixSeparator = filename.lastIndexOf(UNIX_SEPARATOR);
        int indexOfLastWindowsSeparator = filename.lastIndexOf(WINDOWS_SEPARATOR);
        int fromIndex = Math.max(0, Math.max(indexOfLastUnixSeparator, indexOfLastWindowsSeparator));

        int index = filename.lastIndexOf(EXTENSION_SEPARATOR);
        // Same rule as getExtension: "a.tar.gz" becomes "a.tar", and "dir.v1/file" is returned
        // unchanged.
        return (index > fromIndex) ? filename.substring(0, index) : filename;
    }
    
    
    public static boolean isFileHidden(String filename) {
        int indexOfLastUnixSeparator = filename.lastIndexOf(UNIX_SEPARATOR);
        int indexOfLastWindowsSeparator = filename.lastIndexOf(WINDOWS_SEPARATOR);
        // Start of the last path element. With no separator the max is -1, giving 0.
        final int indexOfFilenameStart = Math.max(indexOfLastUnixSeparator, indexOfLastWindowsSeparator) + 1;
        // An empty string or a path ending in a separator has no name and counts as not hidden.
        if(indexOfFilenameStart >= filename.length()) {
            return false;
        }

        final char firstChar = filename.charAt(indexOfFilenameStart);
        if(firstChar == '.') {
            return true;
        }
        else {
            return false;
        }
    }
    
    
    public static List<File> listDirectory(final File dir) throws IOException {
        if(!dir.isDirectory()) {
            throw new FileNotFoundException(String.format("Directory not found: %s", dir));
        }
        final File[] files = dir.listFiles();
        // Fixed-size list backed by the array. Its order is whatever listFiles returns, which is
        // unspecified.
        return Arrays.asList(files);
    }
    
    
}
