package de.dorrevia.mtext.clientserver.naming;

import de.dorrevia.mtext.resource.ResourceType;

import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * <p>Utility class to assemble and disassemble path names and index information for <i>ZIP</i> based activation
 * packages.<p>
 * 
 */
public class ActivationPackageUtils
{
	// ============= Constants =============

	/** The name of the ZIP path which is used for library files. */
	public final static String ZIP_LIB_ROOT = FolderPathNameValidator.PATH_DELIMITER_STRING + "lib";

	/** The folder prefix for removing existing files. */
	public final static String ZIP_REMOVE = "remove";

	/** The name of the ZIP path which is used for removing existing files. */
	public final static String ZIP_REMOVE_ROOT = FolderPathNameValidator.PATH_DELIMITER_STRING + ZIP_REMOVE;
	
	/** The name of the ZIP folder which contains metadata about the packaged archive content. */
	private final static String ZIP_CMD_FOLDER = "Meta-inf";

	/** The name of the ZIP file which contains metadata about the packaged archive content. */
	private final static String ZIP_CMD_FILENAME = "content.xml";

	/** The full name of the ZIP file which contains metadata about the packaged archive content. */
	public final static String ZIP_CMD_FILE = FolderPathNameValidator.PATH_DELIMITER_STRING + ZIP_CMD_FOLDER
		+ FolderPathNameValidator.PATH_DELIMITER_STRING + ZIP_CMD_FILENAME;
	
	private final static String ZIP_PROJECT_CONF_FILENAME = ".project";
	
	// ============= Constructors =============

	/** Prevent construction. */
	private ActivationPackageUtils()
	{
	}

	// ============= Public Static Methods =============

	/**
	 * 
	 * @param	name		any string value
	 * @return				<code>true</code> if the passed string denotes
	 * 						\lib&lt;path&gt;
	 */
	public static boolean isLibPackageName(String name)
	{
		return hasPrefix(ZIP_LIB_ROOT, name);
	}

	public static boolean isLibPackageEntry(ZipEntry entry)
	{
		return isLibPackageName(entryName(entry));
	}

	/**
	 * 
	 * @param	name		any string value
	 * @return				<code>true</code> if the passed string denotes
	 * 						\remove\lib&lt;path&gt;
	 */
	public static boolean isLibRemovePackageName(String name)
	{
		return hasPrefix(ZIP_REMOVE_ROOT + ZIP_LIB_ROOT, name);
	}

	public static boolean isLibRemovePackageEntry(ZipEntry entry)
	{
		return isLibRemovePackageName(entryName(entry));
	}

	/**
	 * 
	 * @param	name		any string value
	 * @return				<code>true</code> if the passed string ends with
	 * 						Meta-inf\content.xml
	 */
	public static boolean isCmdFileName(String name)
	{
		if (name == null)
			return false;
		
		int len = name.length();
		
		// The length must be strictly greater, so at least one character precedes the file name
		// and the substring end above cannot go negative.
		if (len > ZIP_CMD_FILENAME.length() && name.endsWith(ZIP_CMD_FILENAME))
		{
			// Cuts off the file name and the single character before it, whatever that character
			// is. E.g. "\Meta-inf\content.xml" (21 chars) becomes substring(0, 21 - 11 - 1) =
			// "\Meta-inf".
			name = name.substring(0, len - ZIP_CMD_FILENAME.length() - 1); 
			return name.endsWith(ZIP_CMD_FOLDER);
		}
		
		return false;
	}

	public static boolean isCmdFileEntry(ZipEntry entry)
	{
		return isCmdFileName(entryName(entry));
	}
	
	public static boolean isProjectConfigurationEntry(ZipEntry entry)
	{
		return isProjectConfigurationFileName(entryName(entry));
	}

	public static boolean isProjectConfigurationFileName(String fullName)
	{
		if (fullName == null)
			return false;
		
		int len = fullName.length();
		
		// A name that is exactly ".project" is rejected; any longer name ending in ".project" is
		// accepted.
		if (len > ZIP_PROJECT_CONF_FILENAME.length() && fullName.endsWith(ZIP_PROJECT_CONF_FILENAME))
		{
			return true;
		}
		
		return false;
	}

	
	public static String extractLibPath(String sPath)
	{
		// This check must come first: hasPrefix has no boundary check, so "\library..." would also
		// match the "\lib" prefix below. A null path throws NullPointerException here.
		if (sPath.startsWith(FolderPathNameValidator.LIB_FOLDER_NAME_STRING))
		{
			return FolderPathNameValidator.extractFolderName(sPath);
		}
		else
		{
			// \remove
			sPath = removePrefix(ZIP_REMOVE_ROOT, sPath);
			
			// \lib
			sPath = removeOneOfPrefixes(sPath, ZIP_LIB_ROOT);
			
			sPath = FolderPathNameValidator.extractFolderName(sPath);
			return FolderPathNameValidator.LIB_FOLDER_NAME_STRING + sPath;
		}
	}

	
	/**
	 * <p>
	 * Returns the second element of the path, skipping a leading "remove" element.
	 * </p>
	 * 
	 * @param path				the package path
	 * @return					the project name
	 */
	public static String extractProjectName(String path)
	{
		if (path == null)
			return null;

		char[] delimiter = {'\\'};

		// Empty tokens are skipped, so leading or doubled backslashes do not count. E.g.
		// "\remove\lib\PROJ\x" and "\lib\PROJ\x" both yield "PROJ".
		StringTokenizer tok = new StringTokenizer(path, new String(delimiter), false);
		int count = tok.countTokens();

		if (count > 1)
		{
			String tmp = tok.nextToken();

			if (tmp.equals(ZIP_REMOVE))
			{
				tmp = tok.nextToken();
			}
			
			tmp = tok.hasMoreTokens() ? tok.nextToken() : null;

			return tmp;
		}

		return null;
	}

	
	/**
	 * Tries the prefixes in the given order, strips only the first one that matches, and returns
	 * the path unchanged if none match.
	 */
	private static String removeOneOfPrefixes(String sPath, String...  prefixes)
	{
		for (String prefix : prefixes)
		{
			int prefixIdx = getPrefixIndex(prefix, sPath);
	
			if (prefixIdx >= 0)
			{
				return removePrefix(prefix, sPath, prefixIdx);
			}
		}
		
		return sPath;
	}
	
	public static String extractRemovePrefix(String sPath)
	{
		return removePrefix(ZIP_REMOVE_ROOT, sPath);
	}

	public static String extractLibName(String sPath)
	{
		String res = FolderPathNameValidator.extractDocumentName(sPath);
		return ResourceType.fixDocumentNameExtension(res);
	}

	/**
	 * Builds a ZIP path [prefix] + folderpath + documentname. Returned path starts with
	 * a backslash.
	 * @param prefix
	 * @param folderPath
	 * @param documentName
	 * @return
	 */
	private static String buildZipName(String prefix, String folderPath, String documentName)
	{
		
		// A "\library" folder is rebased onto the ZIP prefix. E.g. buildZipLibName("\library\a",
		// "d.mtext") gives "\lib" + "\a\" + "d.mtext" = "\lib\a\d.mtext".
		if(folderPath.startsWith(FolderPathNameValidator.LIB_FOLDER_NAME_STRING)) 
		{
			folderPath = folderPath.substring(FolderPathNameValidator.LIB_FOLDER_NAME_STRING.length());
		}
		
		StringBuffer res = new StringBuffer();
		
		if(!prefix.startsWith(FolderPathNameValidator.PATH_DELIMITER_STRING)) 
		{
			res.append(FolderPathNameValidator.PATH_DELIMITER_STRING);
		}
		res.append(prefix);
		
		res.append(FolderPathNameValidator.makeProperPathName(folderPath));
		res.append(documentName);
		
		return res.toString();
	}
	
	public static String buildZipLibName(String folderPath, String documentName)
	{
		return buildZipName(ZIP_LIB_ROOT, folderPath, documentName);
	}

	public static String buildZipRemoveLibName(String folderPath, String documentName)
	{
		return buildZipName(ZIP_REMOVE_ROOT + ZIP_LIB_ROOT, folderPath, documentName);
	}
	
	public static String buildZipLibName(String folderPath)
	{
		// With an empty document name the result is the folder path with a trailing backslash,
		// e.g. "\lib\a\".
		return buildZipName(ZIP_LIB_ROOT, folderPath, "");
	}

	
	/**
	 * Returns the index of the prefix if the path starts with it, optionally after one leading
	 * backslash, otherwise -1.
	 */
	private static int getPrefixIndex(String prefix, String path)
	{
		// Only the first occurrence is checked. It counts only at index 0, or at index 1 after a
		// backslash. There is no delimiter check after the prefix, so "\library\x" also starts
		// with "\lib".
		int idx = path.indexOf(prefix);
		
		if (idx == 0 || (idx == 1 && path.charAt(0) == FolderPathNameValidator.PATH_DELIMITER_CHAR))
		{
			return idx;
		}
		else
		{
			return -1;
		}
	}

	protected static String removePrefix(String prefix, String path)
	{
		return removePrefix(prefix, path, getPrefixIndex(prefix, path));
	}
	
	private static String removePrefix(String prefix, String path, int idx)
	{
		return idx >= 0 ? path.substring(prefix.length() + idx) : path;
	}

	protected static boolean hasPrefix(String prefix, String path)
	{
		int idx = getPrefixIndex(prefix, path);
		return (idx >= 0) ? true : false;
	}

	/**
	 * Returns the entry name with backslash delimiters, a leading backslash and decoded
	 * hex escapes.
	 */
	public static String entryName(ZipEntry e)
	{
		// A null entry throws NullPointerException. The result is compared against the
		// backslash-based prefix constants.
		String filename = e.getName();
		StringBuffer result = new StringBuffer();
		
		int len = filename.length();
		
		// Without this return, result.charAt(0) below would throw on an empty name.
		if (len == 0)
		{
			return "";
		}
		
		for (int i = 0 ; i < len; ++i)
		{
			char c = filename.charAt(i);
			
			// check for hex encoding escapes
			if (c == '&' && (i + 3) < filename.length() && filename.charAt(i + 3) == ';')
			{
				// Decodes "&XY;" with Character.getNumericValue, so digits count 0-9 and letters
				// 10-35. E.g. "&41;" gives 4*16+1 = 65, which is 'A'. A decoded '/' stays a slash,
				// because only raw slashes are turned into backslashes.
				int val = Character.getNumericValue(filename.charAt(i + 1)) * 16 +
					Character.getNumericValue(filename.charAt(i + 2));

				result.append((char)val);
				i += 3;
			}
			else if (c == '/')
			{
				result.append('\\');
			}
			else
			{
				result.append(c);
			}
		}

		// Adds the leading backslash so that "lib/a.txt" becomes "\lib\a.txt".
		if (result.charAt(0) != '\\')
		{
			result.insert(0, '\\');
		}

		return result.toString();
	}

	// ============= Public Classes =============

	/**
	 * Iterates over the entries of a ZIP stream which can be reset to its start.
	 */
	public static class ZipUnpackInfo
	{
		private InputStream		mOriStream;
		private ZipInputStream	mStream;
		private ZipEntry		mCurEntry;
		private boolean			mContentInfoFirst;
		
		/**
		 * The stream must support mark and reset, otherwise reset() fails with an IOException.
		 */
		public ZipUnpackInfo(InputStream stream) throws IOException
		{
			mOriStream = stream;
			init();
		}

		public void reset() throws IOException
		{
			mOriStream.reset();
			init();
		}
		
		public void init() throws IOException
		{
			mStream = new ZipInputStream(mOriStream);
			// The mark is set before getNextEntry reads anything, so reset() rewinds to the first
			// entry. init() then wraps the rewound stream in a fresh ZipInputStream.
			mOriStream.mark(mOriStream.available() + 1);
			mCurEntry = mStream.getNextEntry();
			// Records whether the first entry is the Meta-inf\content.xml metadata file.
			mContentInfoFirst = (mCurEntry != null && isCmdFileEntry(mCurEntry));
		}
		
		public boolean hasNext()
		{
			return (mCurEntry != null);
		}

		public void next() throws IOException
		{
			mCurEntry = mStream.getNextEntry();
		}
		
		public ZipEntry current()
		{
			return mCurEntry;
		}
		
		public void close() throws IOException
		{
			// Closing the ZipInputStream also closes the wrapped stream, so reset() cannot be used
			// afterwards.
			mStream.close();
		}

		public ZipInputStream getStream()
		{
			return mStream;
		}

		public boolean isContentInfoFirst()
		{
			return mContentInfoFirst;
		}
	}

	
	/**
	 * <p>
	 * Extracts the path element for the multi-project library from the given standard-library path.
	 * </p>
	 * <p>
	 * E.g. for the standard library path
	 * </p>
	 * <p>
	 * \library\PROJECT\group\d\documentname.mtext
	 * </p>
	 * <p>
	 * this method will return '\library\PROJECT\'
	 * </p>
	 * 
	 */
	public static String extractProjectLibPath(String folder)
	{
		// This will drop the document name
		folder = extractLibPath(folder);

		// Now, get all tokens of the folder path
		String[] directories = FolderPathNameValidator.getDirectoriesList(folder);

		// E.g. "\library\PROJECT\group\d\doc.mtext" gives [library, PROJECT, group, d], which
		// becomes "\library\PROJECT\". With fewer than two directories, the extractLibPath result
		// is returned as is.
		if (directories.length >= 2)
		{
			folder = FolderPathNameValidator.PATH_DELIMITER_STRING + directories[0] + FolderPathNameValidator.PATH_DELIMITER_STRING
				+ directories[1] + FolderPathNameValidator.PATH_DELIMITER_STRING;
		}

		return folder;
	}
}
