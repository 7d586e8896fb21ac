package de.dorrevia.mtext.clientserver.naming;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.io.File;
import java.util.StringTokenizer;

/**
 * <p>
 * Utility class with methods for validation of folder path name strings as being used within the
 * MText name space.
 * </p>
 * 
 */
public class FolderPathNameValidator
{
	// ============= Constants =============

	public final static char PATH_DELIMITER_CHAR = '\\';
	public final static String PATH_DELIMITER_STRING = "\\";

	public final static String LIB_NAME_STRING = "library";
	public final static String LIB_FOLDER_NAME_STRING = PATH_DELIMITER_STRING + LIB_NAME_STRING;

	// ============= Public Methods =============

	/**
	 * <p>
	 * Replaces the file separator of the platform by the '\' character and makes sure the path
	 * starts and ends with a '\' character.
	 * </p>
	 * 
	 * @param name
	 * @return the path with leading and trailing '\', or the root directory if <code>name</code> is empty
	 */
	public final static String makeProperPathName(String name)
	{
		// At first replace the path delimiter (e.g. '\', '/')
		if (File.separatorChar != PATH_DELIMITER_CHAR)
		{
			// On platforms whose separator is already '\', nothing is replaced, so a '/' is kept
			// there.
			name = name.replace(File.separatorChar, PATH_DELIMITER_CHAR);
		}

		final StringBuffer result = new StringBuffer(name);

		// An empty name becomes the root "\". E.g. on a '/' platform, "a/b" becomes "\a\b\".
		if (result.length() == 0)
		{
			result.append(PATH_DELIMITER_CHAR);
		}
		else if (result.charAt(0) != PATH_DELIMITER_CHAR)
		{
			result.insert(0, PATH_DELIMITER_CHAR);
		}

		if (result.charAt(result.length() - 1) != PATH_DELIMITER_CHAR)
		{
			result.append(PATH_DELIMITER_CHAR);
		}

		return result.toString();
	}

	public static String extractFolderName(String path)
	{
		if (path == null || path.length() == 0)
			return "";

		int end = path.lastIndexOf(PATH_DELIMITER_CHAR);

		if (end == -1)
			return "";

		// E.g. "\a\b\doc" gives "\a\b\", and "\doc" gives the root "\". A path without a backslash
		// gives "".
		return makeProperPathName(path.substring(0, end));
	}

	public static String extractDocumentName(String path)
	{
		if (path == null || path.length() == 0)
			return "";

		int end = path.lastIndexOf(PATH_DELIMITER_CHAR);

		if (end == -1)
			return path;

		// A trailing backslash yields "". A path without a backslash is returned whole.
		return path.substring(end + 1, path.length());
	}

	/**
	 * <p>
	 * Returns if the given absolute path is a valid one.
	 * </p>
	 * 
	 * @param path
	 *            path to be checked
	 * @return true if the path is an absolute one and does only contain valid characters
	 */
	public static boolean isPathValid(String path)
	{
		return isPathValid(path, false);
	}

	public static boolean isPathValid(String path, boolean relative)
	{
		return FolderName.isPathValid(path, relative);
	}

	public static boolean isValidFolderName(String folderName)
	{
		if (folderName == null)
		{
			return false;
		}

		// A name must pass both the relative path check and the per-character check below.
		if (!isPathValid(folderName, true))
		{
			return false;
		}

		int length = folderName.length();

		for (int index = 0; index < length; ++index)
		{
			char character = folderName.charAt(index);
			if (!DocumentName.isAllowedCharacter(false, false, character))
			{
				return false;
			}
		}

		return true;
	}

	public static String[] getDirectoriesList(String folderPath)
	{
		if (folderPath == null)
			return new String[0];

		char[] delimiter =
		{ PATH_DELIMITER_CHAR };

		// Consecutive delimiters collapse, so "\\a\\b\\" gives [a, b].
		StringTokenizer tok = new StringTokenizer(folderPath, new String(delimiter), false);

		String[] result = new String[tok.countTokens()];

		for (int i = 0; i < result.length; ++i)
		{
			result[i] = tok.nextToken();
		}

		return result;
	}
	
	public static String makePath(String[] elements, int fromIndex, int toIndex)
	{
		// Uses elements fromIndex to toIndex-1 and always starts and ends with '\'. E.g. [a, b, c]
		// with 0 and 2 gives "\a\b\", and equal indexes give "\".
		StringBuffer res = new StringBuffer(PATH_DELIMITER_STRING);
		
		for(int i = fromIndex; i < toIndex; i++)
		{
			res.append(elements[i]);
			res.append(PATH_DELIMITER_CHAR);
		}
		
		return res.toString();
	}
}
