package de.dorrevia.mtext.clientserver.naming;

import de.dorrevia.mtext.resource.ResourceType;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Definition and parsing of package name which have to correspond with the command file embedded into a ZIP which
 * launches specific actions for each resource entry.
 */
public class ActivationPackageUtils {

    /**
     * Zip entry for activating all projects if ZIP will not transport a specific set of projects.
     */
    public static final String ZIP_LIB_ROOT = "\\lib";

    /**
     * Zip entry for remove zips, which contains lib folders
     */
    public static final String ZIP_REMOVE = "remove";

    /**
     * Zip entry for remove zips containing file names
     */
    public static final String ZIP_REMOVE_ROOT = "\\" + ZIP_REMOVE;

    /**
     * The name of the folder in the ZIP archive to store the project launch command file and other meta information.
     */
    private static final String ZIP_CMD_FOLDER = "Meta-inf";

    private static final String ZIP_CMD_FILENAME = "content.xml";

    /**
     * The path to the project launch command file in projects activation ZIP archive.
     */
    public static final String ZIP_CMD_FILE = "\\" + ZIP_CMD_FOLDER + "\\" + ZIP_CMD_FILENAME;

    /**
     * The name of the hidden meta file in a project.
     */
    private static final String ZIP_PROJECT_CONF_FILENAME = ".project";

    /**
     * Hidden constructor.
     */
    private ActivationPackageUtils() {
        // empty
    }

    /**
     * Checks if the given zip entry name relates to a path which is for projects activation purpose, or which is the
     * root path of this group.
     * 
     * @param name
     *            [in] The zip entry name to check.
     * @return TRUE = yes it is a projects activation zip entry name.
     */
    public static boolean isLibPackageName(String name) {
        // Prefix matching is not bound to a separator, so a name starting with "\library" also
        // counts as having ZIP_LIB_ROOT.
        return hasPrefix(ZIP_LIB_ROOT, name);
    }

    /**
     * Checks if the given zip entry name relates to a path which is for projects activation purpose.
     * 
     * @param entry
     *            [in] The zip entry to check.
     * @return TRUE = yes it is a projects activation zip entry name.
     */
    public static boolean isLibPackageEntry(ZipEntry entry) {
        return isLibPackageName(entryName(entry));
    }

    /**
     * Checks if the given RemoveZip-entryname is in the corresponding Folder.
     */
    public static boolean isLibRemovePackageName(String name) {
        // Matches names starting with "\remove\lib", the form built by buildZipRemoveLibName.
        return (hasPrefix(ZIP_REMOVE_ROOT + ZIP_LIB_ROOT, name));
    }

    public static boolean isLibRemovePackageEntry(ZipEntry entry) {
        return isLibRemovePackageName(entryName(entry));
    }

    /**
     * Checks if the given zip entry name relates to a path which is the package content file.
     * 
     * @param name
     *            [in] The zip entry name to check.
     * @return TRUE = yes it is the package content file.
     */
    public static boolean isCmdFileName(String name) {
        if (name == null) {
            return false;
        }
        int len = name.length();
        // Requires at least one character before the file name. The character right before it is
        // skipped as separator, so "\Meta-inf\content.xml" leaves "\Meta-inf". The folder name is
        // compared case sensitively.
        if (len > ZIP_CMD_FILENAME.length() && name.endsWith(ZIP_CMD_FILENAME)) {
            name = name.substring(0, len - ZIP_CMD_FILENAME.length() - 1);
            return name.endsWith(ZIP_CMD_FOLDER);
        }
        return false;
    }

    /**
     * Checks if the given zip entry name relates to a path which is the package content file.
     * 
     * @param entry
     *            [in] The zip entry to check.
     * @return TRUE = yes it is the package content file.
     */
    public static boolean isCmdFileEntry(ZipEntry entry) {
        return isCmdFileName(entryName(entry));
    }

    /**
     * Checks if the given zip entry relates to a file which identifies a project configuration.
     * 
     * @param entry
     *            [in] The zip entry to check.
     * @return TRUE = yes it identifies a project configuation.
     */
    public static boolean isProjectConfigurationEntry(ZipEntry entry) {
        return isProjectConfigurationFileName(entryName(entry));
    }

    /**
     * Checks if the given zip entry name relates to a file which identifies a project configuration.
     * 
     * @param name
     *            [in] The zip entry name to check.
     * @return TRUE = yes it identifies a project configuation.
     */
    public static boolean isProjectConfigurationFileName(String name) {
        if (name == null) {
            return false;
        }
        int len = name.length();
        // Strictly longer, so a bare ".project" is rejected while any longer name ending in
        // ".project" is accepted.
        if (len > ZIP_PROJECT_CONF_FILENAME.length() && name.endsWith(ZIP_PROJECT_CONF_FILENAME)) {
            return true;
        }
        return false;
    }

    /**
     * Extract the path to project files from the given path.
     * 
     * @param sPath
     *            [in] A path which is relative to a folder storing library projects.
     * @return The library folder path.
     */
    public static String extractLibPath(String sPath) {
        // Checked first because "\library" also starts with ZIP_LIB_ROOT, and "\library\x" would
        // otherwise lose its first four characters and become "rary\x".
        if (sPath.startsWith("\\library")) {
            return FolderPathNameValidator.extractFolderName(sPath);
        }
        // Both prefixes are optional: "\remove\lib\p\d" and "\lib\p\d" both reduce to "\p\d"
        // before the folder part is taken.
        sPath = removePrefix(ZIP_REMOVE_ROOT, sPath);
        sPath = removeOneOfPrefixes(sPath, ZIP_LIB_ROOT);
        sPath = FolderPathNameValidator.extractFolderName(sPath);
        return "\\library" + sPath;
    }

    /**
     * Extracts the project name from a folder path. The folder path has to be either prefixed with ZIP_LIB_ROOT or
     * ZIP_REMOVE_ROOT, and the imediate following folder has to be the project folder.
     * 
     * @param path
     *            [in] The folder path to extract the project name from.
     * @return The extracted project name or null if the given folder path is not prefixed correctly, or if no project
     *         name is following.
     */
    public static String extractProjectName(String path) {
        if (path == null) {
            return null;
        }
        char[] delimiter = { '\\' };
        // Tokens are split on backslashes and empty ones are skipped. "\lib\proj\doc" gives "lib",
        // "proj", "doc" and returns "proj". For "\remove\lib\proj", both "remove" and "lib" are
        // skipped. A single token, or nothing after the second, yields null.
        StringTokenizer tokenizer = new StringTokenizer(path, new String(delimiter), false);
        int count = tokenizer.countTokens();
        if (count > 1) {
            String tmp = tokenizer.nextToken();
            if (tmp.equals(ZIP_REMOVE)) {
                tmp = tokenizer.nextToken();
            }
            if (!tokenizer.hasMoreTokens()) {
                return null;
            }
            return tokenizer.nextToken();
        }
        return null;
    }

    /**
     * Removes the first found prefix from a given folder path. All contained prefixes will be iterated starting with
     * the first item in the list.
     * 
     * @param path
     *            [in] The filename.
     * @param prefixes
     *            [in] The list with prefixes.
     * @return The updated path.
     */
    private static String removeOneOfPrefixes(String path, String... prefixes) {
        // check each prefix if available and remove it, if available:
        for (String prefix : prefixes) {
            // The first prefix that matches wins; later ones are not tried.
            int prefixIdx = getPrefixIndex(prefix, path);
            if (prefixIdx >= 0) {
                return removePrefix(prefix, path, prefixIdx);
            }
        }
        return path;
    }

    /**
     * Removes the "remove"-part of a given Path
     */
    public static String extractRemovePrefix(String sPath) {
        return removePrefix(ZIP_REMOVE_ROOT, sPath);
    }

    public static String extractLibName(String sPath) {
        String res = FolderPathNameValidator.extractDocumentName(sPath);
        return ResourceType.fixDocumentNameExtension(res);
    }

    /**
     * Builds the project library name from given parts.
     * 
     * @param prefix
     *            [in] The prefix string.
     * @param folder
     *            [in] The folder path string.
     * @param document
     *            [in] The document part string.
     * @return The zip project library name.
     */
    private static String buildZipName(String prefix, String folder, String document) {
        // The folder is stored below the given prefix instead of "\library", the reverse of
        // extractLibPath.
        if (folder.startsWith("\\library")) {
            folder = folder.substring("\\library".length());
        }
        StringBuffer result = new StringBuffer();
        // Adds a leading backslash for prefixes given without one.
        if (!prefix.startsWith("\\")) {
            result.append("\\");
        }
        result.append(prefix);
        result.append(FolderPathNameValidator.makeProperPathName(folder));
        result.append(document);
        return result.toString();
    }

    /**
     * Builds the project library name from given parts.
     * 
     * @param folder
     *            [in] The folder path string.
     * @param document
     *            [in] The document part string.
     * @return The zip project library name.
     */
    public static String buildZipLibName(String folder, String document) {
        return buildZipName(ZIP_LIB_ROOT, folder, document);
    }

    /**
     * Builds the project library name from given parts.
     * 
     * @param folder
     *            [in] The folder path string.
     * @param document
     *            [in] The document part string.
     * @return The zip project library name.
     */
    public static String buildZipRemoveLibName(String folder, String document) {
        return buildZipName(ZIP_REMOVE_ROOT + ZIP_LIB_ROOT, folder, document);
    }

    /**
     * Builds the project library name from given folder name.
     * 
     * @param folder
     *            [in] The folder path string.
     * @return The zip project library name.
     */
    public static String buildZipLibName(String folder) {
        return buildZipName(ZIP_LIB_ROOT, folder, "");
    }

    /**
     * Returns the index of prefix in path. Returns -1 if the path does not have the given prefix, or if the prefix is
     * contained in the path but not at the correct position.
     */
    private static int getPrefixIndex(String prefix, String path) {
        // A match counts only at index 0, or at index 1 behind a leading backslash, so "lib" is a
        // prefix of "\lib\x". Only the first occurrence in the path is looked at.
        int idx = path.indexOf(prefix);
        if (idx != 0 && !(idx == 1 && path.charAt(0) == '\\')) {
            idx = -1;
        }
        return idx;
    }

    /**
     * Removes at the beginning of a path the given prefix.
     * 
     * @param prefix
     *            [in] The prefix to remove.
     * @param path
     *            [in] The path the prefix parameter can be found at.
     * @return Either the path without the prefix, or the path as is if it does not contain prefix at the correct
     *         position.
     */
    protected static String removePrefix(String prefix, String path) {
        int idx = getPrefixIndex(prefix, path);
        return removePrefix(prefix, path, idx);
    }

    /**
     * Removes the given prefix from path with the prefix found at idx.
     * 
     * @param prefix
     *            [in] The prefix.
     * @param path
     *            [in] The path.
     * @param idx
     *            [in] The index of the prefix. If the index indicates not found the path will be returned as is.
     * @return The path without prefix or the given path as is.
     */
    private static String removePrefix(String prefix, String path, int idx) {
        if (idx >= 0) {
            // Cuts everything up to the end of the prefix, including a backslash in front of it
            // when it sits at index 1.
            return path.substring(prefix.length() + idx);
        }
        return path;
    }

    /**
     * Checks if the path has the given prefix.
     * 
     * @param prefix
     *            [in] The prefix string.
     * @param path
     *            [in] The path.
     * @return TRUE = yes the path has the given prefix.
     */
    protected static boolean hasPrefix(String prefix, String path) {
        int idx = getPrefixIndex(prefix, path);
        if (idx >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Converts a zip entry name into a folder path: characters escaped as &XX; are decoded, '/' is replaced by '\' and
     * the result always starts with '\'.
     * 
     * @param entry
     *            [in] The zip entry.
     * @return The converted name, or an empty string for an empty entry name.
     */
    public static String entryName(ZipEntry entry) {
        String filename = entry.getName();
        StringBuffer result = new StringBuffer();
        int len = filename.length();
        if (len == 0) {
            return "";
        }
        for (int i = 0; i < len; i++) {
            char c = filename.charAt(i);
            // An escape is exactly '&', two digits and ';'. For example, "&41;" gives 4 * 16 + 1 =
            // 65. Character.getNumericValue also maps letters, so 'A' to 'F' count as 10 to 15. An
            // '&' without ';' three places later is copied as is.
            if (c == '&' && i + 3 < filename.length() && filename.charAt(i + 3) == ';') {
                int val = Character.getNumericValue(filename.charAt(i + 1)) * 16
                        + Character.getNumericValue(filename.charAt(i + 2));
                result.append((char) val);
                i += 3;
            } else if (c == '/') {
                result.append('\\');
            } else {
                result.append(c);
            }
        }
        // Non-empty results always start with a backslash, so "lib/x" becomes "\lib\x".
        if (result.charAt(0) != '\\') {
            result.insert(0, '\\');
        }
        return result.toString();
    }

    /**
     * Walks the entries of a ZIP read from a stream that must support mark and reset, so the
     * archive can be read again. Iterate with hasNext, current, next in that order.
     */
    public static class ZipUnpackInfo {

        /**
         * The original stream, used to reset the unzipping.
         */
        private InputStream mOriStream;

        /**
         * Uzip Stream
         */
        private ZipInputStream mStream;

        /**
         * The current ZipEntry
         */
        private ZipEntry mCurEntry;

        /**
         * Content.xml is first ZipEntry
         */
        private boolean mContentInfoFirst;

        public ZipUnpackInfo(InputStream stream) throws IOException {
            mOriStream = stream;
            init();
        }

        public void reset() throws IOException {
            mOriStream.reset();
            init();
        }

        public void init() throws IOException {
            mStream = new ZipInputStream(mOriStream);
            // The mark is set before the first entry is read, so reset() rewinds to the archive
            // start. The read limit is the count from available() plus one. Each init marks that
            // same position again.
            mOriStream.mark(mOriStream.available() + 1);
            mCurEntry = mStream.getNextEntry();
            // True only if the very first entry is the command file; an empty archive gives false.
            mContentInfoFirst = (mCurEntry != null && ActivationPackageUtils.isCmdFileEntry(mCurEntry));
        }

        public boolean hasNext() {
            if (mCurEntry != null) {
                return true;
            }
            return false;
        }

        public void next() throws IOException {
            mCurEntry = mStream.getNextEntry();
        }

        public ZipEntry current() {
            return mCurEntry;
        }

        public void close() throws IOException {
            mStream.close();
        }

        public ZipInputStream getStream() {
            return mStream;
        }

        public boolean isContentInfoFirst() {
            return mContentInfoFirst;
        }
    }

    /**
     * Determines the lib path of a project folder
     */
    public static String extractProjectLibPath(String folder) {
        folder = extractLibPath(folder);
        String[] directories = FolderPathNameValidator.getDirectoriesList(folder);
        // Keeps only the first two directory names, rebuilt as "\first\second\". Shorter paths are
        // returned as extractLibPath gave them.
        if (directories.length >= 2) {
            folder = "\\" + directories[0] + "\\" + directories[1] + "\\";
        }
        return folder;
    }
}
