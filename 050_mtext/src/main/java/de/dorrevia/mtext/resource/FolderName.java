package de.dorrevia.mtext.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Wrapper class for fully qualified folder names in the MTextCS-Server. The absolute
 * folder name always starts with the MTEXTCS_PATH_DELIMITER_STRING ('\'), the path elements
 * are separated by this char as well.<br>
 * Each project is represented by a library subfolder "library\<projectName>". Document
 * folders are located as subfolders of this project name, e.g. "library\projectXY\myDocumentFolder".
 * 
 */
public class FolderName
{

	/**
	 * Brackets mark fragments in a project name: "p[a,b]" is project "p" with fragments "a" and
	 * "b". Only the first '[' and the first ']' are looked at.
	 */
	public static char LEFT_FRAGMENT_BRACKET = '[';
	public static char RIGHT_FRAGMENT_BRACKET = ']';

	/** the folder path */
	private final String mName;

	/**
	 * Delimiter character used in path names - must be used in all String information
	 * from the platform specified as absolute paths. 
	 */
	public final static String MTEXTCS_PATH_DELIMITER_STRING = "\\";
	public final static char MTEXTCS_PATH_DELIMITER_CHAR = '\\';


	/**
	 * Path characters must lie from this space up to LAST_ALLOWED_CHARACTER; control characters
	 * below the space are rejected by validatePath.
	 */
	public final static char FIRST_ALLOWED_CHARACTER = ' ';
	public final static char LAST_ALLOWED_CHARACTER = 0xFFFF;

	/** 'library' name */
	public final static String LIB_NAME_STRING = "library";
	/** name of the directory storing all library folders */
	public final static String LIB_FOLDER_NAME_STRING = MTEXTCS_PATH_DELIMITER_STRING
			+ LIB_NAME_STRING;

	/** The maximum length of a folder name. Splitted folder path parts must contain 
	 * between 1 and 128 UTF-8 characters */
	public static final int FOLDER_NAME_MAX_LENGTH = 128;
	/**
	 * A segment of zero bytes, as between the two delimiters in "\a\\b", fails with
	 * EMPTY_FOLDER_NAME.
	 */
	protected static final int FOLDER_NAME_MIN_LENGTH = 1;

	/** Folder name of the library root folder ( = {@value #LIB_FOLDER_NAME_STRING}) */
	public static FolderName LIB_FOLDER_NAME = new FolderName(LIB_FOLDER_NAME_STRING);

	private static String UNKNOWN_FOLDER_NAME_STRING = MTEXTCS_PATH_DELIMITER_STRING
			+ "Unknown";
	public static FolderName UNKNOWN_FOLDER_NAME = new FolderName(UNKNOWN_FOLDER_NAME_STRING);

	/** empty folder name - not absolute and not a valid path */
	public static FolderName EMPTY = FolderName.fromPath("");

	/** root folder of the embedded document folders */
	public static final String EMBEDDED_NAME_STRING = "embedded";
	public static final String EMBEDDED_FOLDER_NAME_STRING = MTEXTCS_PATH_DELIMITER_STRING
			+ EMBEDDED_NAME_STRING;
	public static FolderName EMBEDDED_FOLDER_NAME = new FolderName(EMBEDDED_FOLDER_NAME_STRING);

	/** Name of the root folder used for the system directory structure */
	public static final String SYSTEM_FOLDER_NAME = "kwsystem";
	private static final String SYSTEM_FOLDER_NAME_PATH = MTEXTCS_PATH_DELIMITER_STRING
			+ SYSTEM_FOLDER_NAME;

	/** Folder name of the system root folder */
	public static FolderName SYSTEM_FOLDER = new FolderName(SYSTEM_FOLDER_NAME_PATH);

	/** Base name for the favourites root folder. This base name is relative to the current user. */
	private static final String FAVOURITES_ROOT_FOLDER_NAME = "favourites";

	/** Folder name of the favourites root folder. This folder name is relative to the
	 * current user i.e. no user name is contained in this path. */
	public static FolderName FAVOURITES_ROOT_FOLDER = new FolderName(SYSTEM_FOLDER,
			FAVOURITES_ROOT_FOLDER_NAME);

	/** Folder name of the preferences root folder. This folder name is relative to the
	 * current user i.e. no user name is contained in this path. */
	public static FolderName PREFERENCES_ROOT_FOLDER = new FolderName(SYSTEM_FOLDER,
			"preferences");

	/** Folder containing favourites for users groups */
	public static final String FAVOURITES_GROUP_SUBFOLDER_NAME = "Group";

	/** Favourites folder for the current user. This folder is only meaningful in the
	 * context of a given user. */
	public static final String FAVOURITES_PERSONAL_SUBFOLDER_NAME = "Personal";
	/**
	 * Built from FAVOURITES_ROOT_FOLDER, so these two must stay below it; static fields initialise
	 * in textual order and would otherwise see null.
	 */
	public static FolderName FAVOURITES_PERSONAL_FOLDER = new FolderName(
			FAVOURITES_ROOT_FOLDER, FAVOURITES_PERSONAL_SUBFOLDER_NAME);
	public static FolderName FAVOURITES_GROUP_FOLDER = new FolderName(FAVOURITES_ROOT_FOLDER,
			FAVOURITES_GROUP_SUBFOLDER_NAME);

	// Project fragments
	/**
	 * If this array list is set (i.e. not null) then project
	 * fragments are available to be used when resolving
	 * resources within this folder. The project fragment
	 * information is based on the information set on this instance.
	 */
	private List<String> mProjectFragments;

	/**
	 * Takes the name as is, without revalidation. With copyFragments the list goes into a new
	 * ArrayList, so the two instances do not share it; without, the copy has no fragments.
	 */
	private FolderName(FolderName copy, boolean copyFragments)
	{
		mName = copy.mName;
		if (copyFragments && copy.mProjectFragments != null)
		{
			mProjectFragments = new ArrayList<String>(copy.mProjectFragments);
		}
	}

	/**
	 * Creates a FolderName for the specified folder
	 * @param folder absolute servicepoint folder path. Must start with a '\'. May not contain
	 * '\\' (i.e. duplicate delimiter).
	 * @throws InvalidFolderNameException 
	 */
	public FolderName(String folder) throws InvalidFolderNameException
	{
		// Absolute paths only: a relative name throws InvalidFolderNameException. One trailing
		// delimiter is removed first, so "\a\" becomes "\a".
		this(folder, false);
	}

	/**
	 * Creates a FolderName for the specified folder
	 * @param folder absolute servicepoint folder path. Must start with a '\'.
	 * @param subfolder the subfolder
	 * @throws InvalidFolderNameException 
	 */
	public FolderName(String folder, String subfolder) throws InvalidFolderNameException
	{
		// Joined by concatFolders, e.g. ("\library", "p") gives "\library\p"; the result must
		// still be absolute.
		this(concatFolders(folder, subfolder));
	}

	/**
	 * Creates a FolderName for the specified folder
	 * @param folder absolute servicepoint folder name
	 * @param subfolder the subfolder
	 * @throws InvalidFolderNameException 
	 */
	public FolderName(FolderName folder, String subfolder) throws InvalidFolderNameException
	{
		this(concatFolders(folder.getName(), subfolder));
	}

	/**
	 * Joins with exactly one delimiter: ("\a", "b") and ("\a\", "\b") both give "\a\b", and ("\",
	 * "b") gives "\b". An empty subfolder returns the folder unchanged. A subfolder starting with
	 * "\library" or with two delimiters throws.
	 */
	private static String concatFolders(String folder, String subfolder)
			throws InvalidFolderNameException
	{
		if (subfolder.length() == 0)
			return folder;

		// An empty folder returns the subfolder unchanged, so EMPTY plus "a" gives the relative
		// "a".
		if (folder.length() == 0) // cannot happen at root folder
			return subfolder;

		// remove superfluous slashes
		StringBuilder result = new StringBuilder(folder);
		if (!folder.endsWith(MTEXTCS_PATH_DELIMITER_STRING))
			result.append(MTEXTCS_PATH_DELIMITER_STRING);

		if (subfolder.startsWith(MTEXTCS_PATH_DELIMITER_STRING))
		{
			if (subfolder.startsWith(LIB_FOLDER_NAME_STRING))
				throw new InvalidFolderNameException("Subfolder name must not be an absolute path ("
						+ subfolder + ")");

			// Drop one leading delimiter; a second one would form an empty segment.
			subfolder = subfolder.substring(1);
			if (subfolder.startsWith(MTEXTCS_PATH_DELIMITER_STRING))
				throw new InvalidFolderNameException("Subfolder name must not be an absolute path ("
						+ MTEXTCS_PATH_DELIMITER_STRING + subfolder + ")");
		}

		result.append(subfolder);

		return result.toString();

	}

	/**
	 * Creates a FolderName for the folder that can also be relative
	 * @param folder servicepoint folder path. A single trailing delimiter is removed.
	 * @param allowRelative true, if relative paths are allowed
	 * @throws InvalidFolderNameException 
	 */
	protected FolderName(String folder, boolean allowRelative) throws InvalidFolderNameException
	{
		// The root "\" keeps its delimiter; any other name loses one trailing delimiter. A null
		// folder fails here with NullPointerException, before validation.
		if (folder.endsWith(MTEXTCS_PATH_DELIMITER_STRING)
				&& folder.length() != 1)
		{
			folder = folder.substring(0, folder.length() - 1);
		}

		if (isPathValid(folder, allowRelative))
		{
			this.mName = folder;
		}
		else
		{
			throw new InvalidFolderNameException("'" + folder
					+ "' is not valid folder path.");
		}
	}
	
	/**
	 * Enum typesafe-enum pattern - values may be added, but not removed or changed.
	 */
	public enum PathValidationError
	{
		/** no error */
		NOERROR,

		/** path was null */
		NULL_VALUE,

		/** relative path not allowed */
		RELATIVE_PATH_NOT_ALLOWED,

		/** empty folder names occured in path */
		EMPTY_FOLDER_NAME,

		/** Folder name longer than {@value #FOLDER_NAME_MAX_LENGTH} chars */
		FOLDER_NAME_TOO_LONG,

		/** Unsupported characters contained (see {@link #FIRST_ALLOWED_CHARACTER} to 
		 * {@link #LAST_ALLOWED_CHARACTER}) */
		UNSUPPORTED_CHARACTERS
	}
	
	/**
	 * Checks if the String contains the valid path of a servicepoint or document folder.
	 * Absolute paths start with the delimiter character ('\'), relative paths only when
	 * allowed. The path may not contain double delimiters. All other (UNICODE) character
	 * data is allowed. Folder names must be between {@value #FOLDER_NAME_MIN_LENGTH} and
	 * {@value #FOLDER_NAME_MAX_LENGTH} chars.
	 * @param path servicepoint name string
	 * @param allowRelative true, when relative paths are allowed
	 * @return true if the servicepoint name is valid.
	 */
	public static boolean isPathValid(String path, boolean allowRelative)
	{
		return PathValidationError.NOERROR.equals(validatePath(path, allowRelative));
	}

	/**
	 * Checks if the String contains the valid path of a servicepoint or document folder.
	 * Absolute paths start with the delimiter (&quot;\&quot;) character, relative paths only
	 * when allowed. The path may not contain double delimiters. All other (UNICODE) character
	 * data is allowed. Folder names must be between {@value #FOLDER_NAME_MIN_LENGTH} and
	 * {@value #FOLDER_NAME_MAX_LENGTH} chars.
	 * @param path servicepoint name string
	 * @param allowRelative true, when relative paths are allowed
	 * @return Error information if the path is erroneous or {@link PathValidationError#NOERROR} for valid paths.
	 */
	public static PathValidationError validatePath(String path, boolean allowRelative)
	{
		if (path == null)
		{
			return PathValidationError.NULL_VALUE;
		}

		int length = path.length();
		if (length == 0)
		{
			// for relative paths: treat "" as a valid (current folder)
			// for absolute paths: "" ist no valid folder name
			return allowRelative ? PathValidationError.NOERROR : PathValidationError.RELATIVE_PATH_NOT_ALLOWED;
		}

	        // check leading delimiter
		int startIndex;
		// Without a leading delimiter the path is relative and counting starts at index 0; with
		// one, the delimiter itself is skipped.
		if (path.charAt(0) != MTEXTCS_PATH_DELIMITER_CHAR)
        {
			if (!allowRelative)
				return PathValidationError.RELATIVE_PATH_NOT_ALLOWED;
			startIndex = 0;
        }
        else
        {
        	startIndex = 1;
        }

        // check length of folder names (check length in UTF-8!)
		int counter = 0;
		// Counts each segment's length in UTF-8 bytes, not chars: "a" adds 1, "ä" 2, "€" 3, so 64
		// 'ä' (128 bytes) pass while 65 fail with FOLDER_NAME_TOO_LONG.
		for (int index = startIndex; index < length; index++)
		{
			char character = path.charAt(index);
			// Lengths are checked only when a delimiter closes a segment; the last segment is
			// checked after the loop.
			if (character == MTEXTCS_PATH_DELIMITER_CHAR)
			{
				if (counter < FOLDER_NAME_MIN_LENGTH)
				{
					return PathValidationError.EMPTY_FOLDER_NAME;
				}
				if (counter > FOLDER_NAME_MAX_LENGTH)
				{
					return PathValidationError.FOLDER_NAME_TOO_LONG;
				}
				counter = 0;
            }
			else if (((int) character < 0x80)) // UTF-8
			{
				counter += 1;
			}
			else if (((int) character < 0x800))
			{
				counter += 2;
			}
			else if (Character.isSurrogate(character))
			{
				counter += 2;
			}
			else if (((int) character < 0x10000))
			{
				counter += 3;
			}
			else
			{
				counter += 4;
			}

			// Runs for delimiters too; the delimiter lies inside the allowed range.
			if (character < FIRST_ALLOWED_CHARACTER
					|| character > LAST_ALLOWED_CHARACTER)
			{
				return PathValidationError.UNSUPPORTED_CHARACTERS;
			}
		}

		// final check
		if (counter > FOLDER_NAME_MAX_LENGTH)
		{
			// Last segment, which no delimiter closes.
			return PathValidationError.FOLDER_NAME_TOO_LONG;
		}
		return PathValidationError.NOERROR;
	}

	public String getName()
	{
		return mName;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) 
			return true;
		if (obj == null) 
			return false;
		if (getClass() != obj.getClass()) 
			return false;
		FolderName other = (FolderName) obj;
		if (mName == null)
		{
			if (other.mName != null) 
				return false;
		} 
		else 
		    if (!mName.equals(other.mName)) 
			    return false;
		// Fragments take part in equality: the same path with different fragments is unequal. A
		// null and an empty list count as equal.
		if (mProjectFragments != null && !mProjectFragments.isEmpty())
		{
			if (!mProjectFragments.equals(other.mProjectFragments))
				return false;
		}
		else if (!(other.mProjectFragments == null) && !other.mProjectFragments.isEmpty())
			return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		// Null and empty lists both hash to 0, matching equals.
		result = prime * result + ((mProjectFragments == null || mProjectFragments.isEmpty()) ? 0 : mProjectFragments.hashCode());
		return result;
	}

	@Override
	public String toString()
	{
		return mName;
	}

	/**
	 * @return array of the path elements.
	 */
	public String[] getPathElements()
	{
		// Empty elements are skipped, so "\library\p" gives {"library", "p"} and the root "\"
		// gives an empty array.
		return getDirectoriesList(mName);
	}

	/**
	 * splits the given string at {@value #MTEXTCS_PATH_DELIMITER_CHAR} and returns the
	 * substrings as an array of strings. Empty substrings are skipped.
	 * 
	 * Example of return array elements:
	 * <table>
	 *  <tr><th>Input</th><th>Return Array Elements</th></tr>
	 *  <tr><td>foo</td><td>{"foo"}</td></tr>
	 *  <tr><td>foo\bar</td><td>{"foo", "bar"}</td></tr>
	 *  <tr><td>foo\\bar</td><td>{"foo", "bar"}</td></tr>  
	 *  <tr><td>foo\bar\</td><td>{"foo", "bar"}</td></tr>  
	 *  <tr><td>\foo</td><td>{"foo"}</td></tr>  
	 *  <tr><td>\</td><td>{}</td></tr>  
	 * </table>
	 * 
	 * @param folderPath path of a folder on the platform
	 * @return an array with the substrings
	 */
	public static String[] getDirectoriesList(String folderPath)
	{
		return split(folderPath, MTEXTCS_PATH_DELIMITER_CHAR);
	}

	/**
	 * splits the given string at separator and returns the
	 * substrings as an array of strings. Empty substrings are skipped.
	 * 
	 * @param fullName string to be split
	 * @param separator char used to separate the substrings
	 * @return an array with the substrings
	 */
	private static String[] split(String fullName, char separator)
	{
		// Null yields an empty array rather than an exception.
		if(fullName == null)
			return new String[0];
		
		// The first pass only counts non-empty parts so the array is sized exactly; the second
		// pass fills it by the same rules. Both loops must stay in step.
		int prev = 0;
		int count = 0;
		int s = fullName.length();
		for(int i = 0; i < s; ++i)
		{
			// Record the count of parts
			if(fullName.charAt(i) == separator)
			{
				// Encountered a name without a Folder separator.
				if(prev < i)
					count++;
				prev = i+1;
			}
		}
		
		// Text after the last separator, e.g. "b" in "a\b", has no closing separator.
		if(fullName.length() > prev)
			count++;
	
		String[] dirs = new String[count];
		prev = 0;
		count = 0;
		s = fullName.length();
		for(int i = 0; i < s; ++i)
		{
			// Record the parts & remove the separators
			if(fullName.charAt(i) == separator)
			{
				// If we find a Folder, get the part from previous separator to here
				if(prev < i)
				{
					dirs[count] = fullName.substring(prev,i);
					count++;
				}
				prev = i+1;
			}
		}
		
		if(fullName.length() > prev)
			dirs[count] = fullName.substring(prev);

		return dirs;
	}

	/**
	 * @return String representing the last path element
	 */
	public String getLastPathElement()
	{
		// "\a\b" gives "b"; a name ending in the delimiter, such as the root "\", gives ""; a name
		// without delimiter is returned whole.
		int idx = mName.lastIndexOf(MTEXTCS_PATH_DELIMITER_CHAR);
		if (idx > -1)
		{
			return (idx + 1) < mName.length() ? mName.substring(idx + 1) : "";
		}

		return mName;
	}

	/**
	 * Returns the parent folder name or null, if it does not exist
	 * (e.g. for the root folder).
	 * @return the parent folder name or null, if it does not exist
	 */
	public FolderName getParentName()
	{
		if (mName.equals(MTEXTCS_PATH_DELIMITER_STRING))
			return null;
		
		int idx = mName.lastIndexOf(MTEXTCS_PATH_DELIMITER_CHAR);
		try
		{
			// idx 0, as in "\a", means the parent is the root; a one-segment relative name, as
			// "a", has the empty name as parent.
			if (idx > 0)
			{
				return new FolderName(mName.substring(0, idx), true);
			}
			else if (idx < 0 && mName.length() > 0)
			{
				return EMPTY;
			}
			else
			{
				return new FolderName(MTEXTCS_PATH_DELIMITER_STRING);
			}
		}
		catch (InvalidFolderNameException e)
		{
			// should never happen
			return null;
		}
	}

	/**
	 * @return first path element of this path or "", when there is none
	 */
	public String getFirstPathElement()
	{
		return getPathElement(0, mName);
	}

	/**
	 * Returns a prefix of this folder name that contains just
	 * the first path node or this folder name, when it is already
	 * a single node.
	 * @return first path node or this
	 */
	public FolderName getFirstPathNode()
	{
		try
		{
			// "\library\p\x" gives "\library"; the root gives "\" again, since its first element
			// is "".
			return new FolderName(MTEXTCS_PATH_DELIMITER_STRING + getPathElement(0, mName));
		}
		catch (InvalidFolderNameException e)
		{
			return this;
		}
	}

	/**
	 * Returns the path element with the given index, skipping empty elements.
	 * @param index index of the path element
	 * @param name folder path
	 * @return path element or "", when there is none
	 */
	private static String getPathElement(int index, String name)
	{
		// "from" marks the start of the current element; runs of delimiters are skipped, so index
		// 1 of "\library\p\x" is "p".
		int from = 0;
		int found = -1;

		for (int i = 0; i < name.length(); ++i)
		{
			if (name.charAt(i) == MTEXTCS_PATH_DELIMITER_CHAR)
			{
				if (i > from)
				{
					found++;
					if (found == index)
					{
						return name.substring(from, i);
					}
					from = i + 1;
				}
				else // skip the delimiter and continue
				{
					from = i + 1;
				}
			}
		}

		// we have one subfolder less than delimiters when the path does not end with a delimiter
		if (++found == index)
			return name.substring(from);

		return "";
	}

	/**
     * Check if this location is absolute.
     * 
     * @return <code>true</code> if absolute, <code>false</code> if relative.
     */
	public boolean isAbsolute()
	{
		// An empty name, such as EMPTY, is relative.
		return mName.startsWith(MTEXTCS_PATH_DELIMITER_STRING);
	}

	/**
     * Check if this location is relative.
     * 
     * @return <code>true</code> if relative, <code>false</code> if absolute.
     */
    public boolean isRelative() {
        return !isAbsolute();
    }

    // Add folder name with additional sub folders
    public FolderName addSubFolder(String subFolderName) throws InvalidFolderNameException
    {
    	// Allows relative results, unlike the String constructors, so it also works on relative
    	// names; the new instance carries no fragments.
    	return new FolderName(concatFolders(mName, subFolderName), true);
    }
    
    /**
     * Creates a folder name for a servicepoint library project folder.
     * 
     * @param projectName project name
     * @return Folder name for the folder containing folders of the specified project.
     * @throws InvalidFolderNameException
     */
    public static FolderName fromProjectName(String projectName)
    	throws InvalidFolderNameException
    {
    	// Gives "\library\<projectName>". Brackets in the name are kept literally here; a name
    	// starting with "\library" or two delimiters throws.
    	return LIB_FOLDER_NAME.addSubFolder(projectName);
    }

	/**
	 * Converts the RCP document path to a valid absolute MTextCS path for a document.
	 * Embedded folders start with '~'. If the RCP document path specifies
	 * a relative path, this be respected for embedded folders and the given path
	 * remains unchanged. A relative service point folder path remains unchanged as well.
	 * @param path file path received from RCP (document or service point folder)
	 * @return corresponding path or instance of converted folder name
	 * @throws InvalidFolderNameException
	 */
	public static FolderName fromPath(String path)
		throws InvalidFolderNameException
	{
		// Support 'embedded' folder
		if (path.startsWith(FolderName.EMBEDDED_MARK) || path.equals(EMBEDDED_TILDE))
		{
			// "~\x" becomes "\embedded\x" and "~" becomes "\embedded"; "~x" without a delimiter is
			// not converted.
			path = MTEXTCS_PATH_DELIMITER_STRING + EMBEDDED_NAME_STRING + path.substring(1);
		}
		// a leading double delimiter is short for the library folder
		else if (path.startsWith(MTEXTCS_PATH_DELIMITER_STRING + MTEXTCS_PATH_DELIMITER_STRING))
		{
			// "\\p\x" becomes "\library\p\x", the reverse of toMTextString(true).
			path = LIB_FOLDER_NAME_STRING + path.substring(1);
		}
		return new FolderName(path, true);
	}

	/**
	 * Converts the path in the same way as {@link #fromPath(String)}.
	 * @param path file path received from MTextCS (document or service point folder)
	 * @return corresponding path
	 * @throws InvalidFolderNameException 
	 */
	public static FolderName fromResourcePath(String path) throws InvalidFolderNameException
	{
		return FolderName.fromPath(path);
	}

	/**
	 * Resolves the given folder name relative to this folder name.
	 * An absolute folder name is returned unchanged, a relative one is appended
	 * to this folder name and &quot;..&quot; and &quot;.&quot; nodes are collapsed.
	 * @param folderName folder to be resolved against this folder.
	 * @throws InvalidFolderNameException 
	 */
	public FolderName resolve(FolderName folderName) throws InvalidFolderNameException
	{
		if (folderName.isAbsolute())
		{
			// Returned as the same instance, fragments included.
			return folderName;
		}
		else if (this.isRelative())
		{
			// A relative base cannot be resolved; this throws the unchecked IllegalStateException,
			// not InvalidFolderNameException.
			throw new IllegalStateException("Cannot resolve \"" + folderName
					+ "\" against relative folder name \"" + this.toString() +"\".");
		}
		// "\library\p" with "..\q" gives "\library\p\..\q", canonicalized to "\library\q".
		FolderName result = new FolderName(getName(), folderName.getName());
		return result.canonicalize();
	}

	/**
	 * Transforms this instance to a normalized folder name by collapsing &quot;..&quot;
	 * and &quot;.&quot; nodes.
	 * @return folder name  
	 * @throws InvalidFolderNameException 
	 */
	private FolderName canonicalize() throws InvalidFolderNameException
	{
		String[] pathElements = getPathElements();
		for (String element : pathElements)
		{
			// charAt(0) cannot fail because path elements are never empty.
			if (element.charAt(0) == '.'
				&& (element.equals("..") || element.equals(".")))
			{
				String[] collapsed = collapseParentReferences(pathElements);
				if (collapsed.length == 0 && isAbsolute())
					return new FolderName(MTEXTCS_PATH_DELIMITER_STRING);
				return fromPathElements(collapsed);
			}
		}
		// No "." or ".." found: the same instance is returned.
		return this;
	}

	/**
	 * Creates a folder name using all given folder elements
	 * @param pathElements folder path elements
	 * @return folder name
	 * @throws InvalidFolderNameException 
	 */
	private static FolderName fromPathElements(String[] pathElements)
		throws InvalidFolderNameException
	{
		return fromPathElements(pathElements, 0, pathElements.length);
	}

	/**
	 * Creates a folder name using folder elements with the given indices
	 * @param pathElements folder path elements
	 * @param from first index (included)
	 * @param to last index (excluded)
	 * @throws InvalidFolderNameException 
	 */
	public static FolderName fromPathElements(String[] pathElements, int from, int to)
		throws InvalidFolderNameException
	{
		StringBuilder name = new StringBuilder();
		for (int i = from; i < to; ++i)
		{
			String element = pathElements[i];
			if (element.length() > 0)
			{
				// Only index 0 gets a leading delimiter, so a range starting above 0 produces a
				// relative name.
				if (i == 0)
				{
					name.append(MTEXTCS_PATH_DELIMITER_STRING);
				}
				name.append(element);
				// Compared with the array length, not "to": a range ending early leaves a trailing
				// delimiter that the constructor strips, e.g. elements 2 to 3 of
				// {"library","p","a","b"} give "a\" and then "a".
				if (i < pathElements.length - 1)
				{
					name.append(MTEXTCS_PATH_DELIMITER_STRING);
				}
			}
		}

		// Relative names are allowed; an empty range gives the empty relative name.
		return new FolderName(name.toString(), true);
	}

	/**
	 * Creates a new path where the reference to a parent folder (i.e. &quot;..&quot;)
	 * is removed, also the reference to the current folder (i.e. &quot;.&quot;)
	 * @param segments folder path elements split up
	 * @return new segments array with parent and current folder references collapsed,
	 *   or the given array when nothing was collapsed.
	 */
	private String[] collapseParentReferences(String[] segments)
	{
		int segmentCount = segments.length;
		// Each segment pushes at most once, so the stack never outgrows the input.
		String[] stack = new String[segmentCount];
		int stackPointer = 0;
		for (int i = 0; i < segmentCount; ++i)
		{
			String segment = segments[i];
			if (segment.equals(".."))
			{
				// ".." at the top: an absolute path drops it, since "\.." cannot go above the
				// root; a relative path keeps it, so "..\a" stays.
				if (stackPointer == 0)
				{
					// we are at the top of our stack
					if (isAbsolute())
					{
						// do nothing - cannot go upwards
					}
					else
					{
						stack[stackPointer++] = segment;
					}
				}
				else if ("..".equals(stack[stackPointer - 1]))
				{
					// Stacked ".." entries are not undone by another "..": "..\.." stays.
					stack[stackPointer++] = "..";
				}
				else
				{
					// Pops the previous real segment: "a\b\.." gives "a".
					stackPointer--;
				}
			}
			else if (segment.equals("."))
			{
				// if there is only one node representing the current
				// folder, do not skip it. 
				if (segmentCount != 1)
				{
					// skip this segment
				}
				else
				{
					// A lone "." is kept so a relative "." does not collapse to an empty name.
					stack[stackPointer++] = segment;
				}
			}
			else
			{
				stack[stackPointer++] = segment;
			}
		}

		// Nothing skipped or popped: the original array is returned, not a copy.
		if (stackPointer == segmentCount)
		{
			return segments;
		}

		// copy into correctly sized array 
		String[] newSegments = new String[stackPointer];
		System.arraycopy(stack, 0, newSegments, 0, stackPointer);
		return newSegments;
	}

	/**
	 * Checks, if this folder is the library root folder
	 * @return true, when it is the library root folder.
	 */
	public boolean isLibraryRootFolder()
	{
		String[] elements = getPathElements();
		return elements.length == 1 && elements[0].equals(FolderName.LIB_NAME_STRING);
	}

	/**
	 * Checks, if this folder is a project folder
	 * @return true, if it is a project folder
 	 */
	public boolean isProjectFolder()
	{
     	String[] elements = getPathElements();
     	// Exactly two elements: "\library\p" is a project folder, "\library\p\x" is not.
     	return elements.length == 2 && elements[0].equals(FolderName.LIB_NAME_STRING);
	}

	/**
	 * Checks, if this folder is a project subfolder i.e. not the libary root folder
	 * @return true, if it is a project subfolder
	 */
	public boolean isProjectSubfolder()
	{
     	String[] elements = getPathElements();
     	// Two or more elements; the library root itself is excluded.
     	return elements.length >= 2 && elements[0].equals(FolderName.LIB_NAME_STRING);
 	}

	// Project fragments
	/**
	 * Resolve the project folder name as a project fragment name.
	 * This method will resolve the project folder name as a project fragment and return the
	 * resolved name. When there is no project fragment, this folder reference
	 * will be returned unchanged.
	 * @return resolved name
	 */
	public FolderName resolveFragmentName()
	{
     	String[] elements = getPathElements();
     	// Applies only when the project element holds a bracket pair, e.g. "\library\p[a,b]\x".
     	if (elements.length >= 2 && elements[0].equals(FolderName.LIB_NAME_STRING)
     			&& isProjectFragment(elements[1]))
     	{
     		// Strips the bracket part and sets its names as fragments: "p[a,b]" gives "\library\p"
     		// with fragments a and b.
     		FolderName baseFolder = fromProjectName(elements[1], true);
     		if (elements.length > 2)
     		{
     			FolderName subfolder = FolderName.fromPathElements(elements, 2, elements.length);
     			return baseFolder.addSubFolder(subfolder.getName()).getWithFragments(baseFolder.getProjectFragments());
     		}
     		else
     		{
     			return baseFolder;
     		}
     	}
     	return this;
	}

	/**
	 * Checks, if this folder is a library folder (root or project)
	 * @return true, if it is a library folder
	 */
	public boolean isLibrarySubfolder()
	{
     	String[] elements = getPathElements();
     	// Includes the library root itself.
     	return elements.length >= 1 && elements[0].equals(FolderName.LIB_NAME_STRING);
	}

	/**
	 * Checks, if this folder name is equal to the specified folder path.
	 * @return true, if the paths are equal
	 */
	public boolean isFolderPath(String[] path)
	{
     	String[] myPath = getPathElements();
		// Elements are compared one by one; absoluteness and fragments are ignored.
		if (myPath.length != path.length)
			return false;
		for (int i = 0; i < path.length; i++)
		{
			if (! myPath[i].equals(path[i]))
				return false;
		}
		
		return true;		
	}

	/**
	 * Checks, if this folder name is equal to the specified folder path.
	 * @return true, if the paths are equal
	 */
	public boolean isFolderPath(FolderName folder)
	{
		return isFolderPath(folder.getPathElements());	
	}

	/**
	 * Checks, if this folder name is equal to the specified folder path
	 * or a subfolder of it.
	 * @return true, if it is the folder path or a subfolder of it
	 */
	public boolean isSubfolderPath(String[] path)
	{
     	String[] myPath = getPathElements();
		// Whole elements are compared, so "\a\bc" is not below "\a\b".
		if (myPath.length < path.length)
			return false;
		for (int i = 0; i < path.length; i++)
		{
			if (! myPath[i].equals(path[i]))
				return false;
		}
		
		return true;
	}

	/**
	 * Checks, if this folder name is equal to the specified folder path
	 * or a subfolder of it.
	 * @return true, if it is the folder path or a subfolder of it
	 */
	public boolean isSubfolderPath(FolderName folder)
	{
		return isSubfolderPath(folder.getPathElements());
	}

    /**
     * Check if this is an embedded folder
     * @return true, if this is an absolute path below the embedded folder
     */
	public boolean isEmbeddedFolder()
	{
		// A relative "embedded\x" does not count.
		if (!isAbsolute())
			return false;
     	String[] elements = getPathElements();
     	return elements.length >= 1 && elements[0].equals(EMBEDDED_NAME_STRING);
	}

	/**
	 * Gets the name of this projects folder.
	 * @throws IllegalStateException if this is no valid project subfolder.
	 * @return the project name
	 */
	public String getProjectName()
	{
     	String[] elements = getPathElements();
     	// Requires at least "library\<project>"; otherwise IllegalStateException.
     	if (!(elements.length >= 2 && elements[0].equals(FolderName.LIB_NAME_STRING)))
     	{
     		throw new IllegalStateException("Folder " + mName + " is not a valid project folder.");
     	}
     	return elements[1];
	}

	/**
	 * Gets a new FolderName completely containing the Projects root folder
	 * @return FolderName
	 */
	public FolderName getProjectFolder()
	{
		try
		{
			// Fragments and the path below the project are not carried over.
			return FolderName.fromProjectName(getProjectName());
		}
		catch (InvalidFolderNameException e)
		{
			throw new IllegalStateException("Folder " + mName + " is not a valid project folder.");
		}
	}
	
	/** Gets the relative path of this folder to this projects folder.
	 * @return FolderName
	 */
	public FolderName getProjectRelativePath()
		throws InvalidFolderNameException
	{
		// Non-project folders are returned unchanged. "\library\p\a\b" gives the relative "a\b";
		// the project folder itself gives the empty name.
		if (!this.isProjectSubfolder())
			return this;
		String[] elements = getPathElements();
		return FolderName.fromPathElements(elements, 2, elements.length);	
	}

	/** Gets the relative path of this folder to the embedded folder.
	 * @return FolderName
	 */
	public FolderName getEmbeddedRelativePath()
		throws InvalidFolderNameException
	{
		// "\embedded\x" gives the relative "x"; other folders are returned unchanged.
		if (!this.isEmbeddedFolder())
			return this;
		String[] elements = getPathElements();
		return FolderName.fromPathElements(elements, 1, elements.length);	
	}

	/**
	 * Returns a string containing the mtext string representation
	 * of this folder name i.e. this folder path as a lib folder string.
	 * When boolean parameter is set to true and this folder is a sub
	 * folder of a like folder this folder will be shortend to begin with
	 * double backslash. 
	 * @param doubleSlash option to shorten path to begin with double backslash
	 * @return mtext string
	 */
	public String toMTextString(boolean doubleSlash)
	{
		String result = mName;
		final int length = LIB_FOLDER_NAME_STRING.length();
		// With doubleSlash, "\library\p\x" becomes "\\p\x", the form fromPath expands back.
		if (doubleSlash && mName.startsWith(LIB_FOLDER_NAME_STRING + MTEXTCS_PATH_DELIMITER_STRING))
		{
		    result = MTEXTCS_PATH_DELIMITER_STRING + result.substring(length);
		}	
		return result;
	}
	
    /**
     * Check if this folder is part of the system folder
     * @return boolean
     */
	public boolean isSystemFolder() {
	    // Absolute paths whose first element is "kwsystem".
	    return isAbsolute() && getFirstPathElement().equals(SYSTEM_FOLDER_NAME);
	}
	
	/**
     * Check if this folder is part of the favourites folder
     * @return boolean
     */
	public boolean isFavouritesFolder() {
	    // The second element must be "favourites", e.g. "\kwsystem\favourites\Personal".
	    return isSystemFolder() && (FAVOURITES_ROOT_FOLDER_NAME.equals(getPathElement(1, mName)));
	}

	/**
	 * hasFragment return true if at least one project fragment is available
	 * 
	 * @return true if fragment info is set on this folder name
	 */
	public boolean hasFragments() {
	    return mProjectFragments != null && mProjectFragments.size() > 0;
	}

	/**
	 * getProjectFragments returns a <b>reference</b> to a list containing
	 * the fragment names
	 * 
	 * @return reference to internal list
	 */
	public List<String> getProjectFragments() {
	    // The list itself, possibly null; changing it changes this instance's equals and hashCode,
	    // and any instance sharing the list through getWithFragments.
	    return mProjectFragments;
	}
	
	/**
	 * @return array of project fragment names or null, if no fragments are available
	 */
	public String[] getFragments()
	{
		// Null only when no list is set; an empty list gives an empty array.
		return (mProjectFragments==null) ? null : mProjectFragments.toArray(new String[mProjectFragments.size()]);
	}
	
	/**
	 * Computes the fragment search order combinations.
	 * Returns the list containing all fragment names first, followed by each single
	 * fragment name. 
	 * 
	 * @return fragment combinations in search order
	 */
	public List<String[]> getFragmentSearchOrder() {
	    // Fragments a and b give [[a,b],[a],[b]]: the full combination first, then each single
	    // one; one fragment gives [[a]].
	    if (mProjectFragments == null || mProjectFragments.size() == 0) {
	        // An immutable empty list.
	        return Collections.emptyList();
	    }
	    
	    if (mProjectFragments.size() == 1) {
            return Collections.singletonList(getFragments());
	    }
	    
	    ArrayList<String[]> result = new ArrayList<String[]>();
	    result.add(getFragments());
	    for (String f : mProjectFragments) {
	        result.add( new String[] {f} );
	    }
	    return result;
	}
	
	/**
	 * setFragments sets the list of fragment names
	 * 
	 * @param folderFragments list of fragment names
	 * 
	 */
	private void setProjectFragments(List<String> folderFragments) {
	    // Stores the list itself, not a copy.
	    mProjectFragments = folderFragments;
	}
		
	public FolderName getWithFragments(List<String> folderFragments) {

	    // Equal lists, or both null, return this. Unlike equals, a null and an empty list differ
	    // here.
	    if (Objects.equals(mProjectFragments, folderFragments)) {
	        return this;
	    }
	    
	    // Copy without the old fragments; the caller's list is then stored directly, so later
	    // changes to it show through.
	    FolderName result = new FolderName(this, false);
	    result.setProjectFragments(folderFragments);
	 	return result;
	}

	/**
	 * getProjectFragmentName returns this folder name with this
	 * folders fragments. The result value might be NULL if this
	 * folder has no fragments.
     * @return folder absolute servicepoint folder path containing project fragments.
	 */
	public FolderName getProjectFragmentName()
	{
		// Null when no fragments are set.
		return (mProjectFragments==null || mProjectFragments.size() == 0) ? null : getProjectFragmentName(mProjectFragments.toArray(new String[mProjectFragments.size()]));
	}

	/**
	 * getProjectFragmentName returns this folder name with the
	 * folders name replaced with a new name containing the
	 * fragment name.
	 * @param fragments fragment names
     * @return folder absolute servicepoint folder path containing project fragments.
	 */
	public FolderName getProjectFragmentName(String[] fragments)
	{
		if (fragments==null)
			return null;

		// Only the "\library\<project>" part is passed on; the rest, e.g. "\a\b", is appended
		// afterwards.
		if (isProjectSubfolder())
		{
			String[] elements = getPathElements();
			String projectPath = MTEXTCS_PATH_DELIMITER_STRING + elements[0] + MTEXTCS_PATH_DELIMITER_STRING + elements[1];

			StringBuilder appendFolder = new StringBuilder();
			for (int i = 2; i < elements.length; i++)
			{
				appendFolder.append(MTEXTCS_PATH_DELIMITER_STRING);
				appendFolder.append(elements[i]);
			}
			String projectFragmentName =  ProjectFragmentUtils.getProjectFragmentName(projectPath, fragments);
			return new FolderName(projectFragmentName, appendFolder.toString());
		}
		else
		{
			return new FolderName(ProjectFragmentUtils.getProjectFragmentName(mName, fragments));
		}
	}

	/**
	 * getWithoutFragments return this folder name with no project fragments.
	 * @return this instance (no fragments) or a copy of this folder name without fragments.
	 */
	public FolderName getWithoutFragments() {
		// Copies only when fragments exist; with an empty list this is returned as is.
		return hasFragments() ? new FolderName(this, false) : this;
	}	

	/**
	 * Checks, if the specified project name is a fragment project name.
	 * @param projectName project name, may not be <code>null</code>
	 * @return true if it is a project fragment
	 */
	public static boolean isProjectFragment(String projectName)
	{
		// First '[' and first ']' only: "p[a]" is a fragment name, "p]a[" is not.
		int leftIndex = projectName.indexOf(LEFT_FRAGMENT_BRACKET);
		int rightIndex = projectName.indexOf(RIGHT_FRAGMENT_BRACKET);
		return leftIndex > -1 && rightIndex > leftIndex;
	}

	
	/**
	 * Checks, if the specified folder is a project subfolder or less
	 * @param folderName folder path to be checked, must not be null
	 * @return true, if it is a project subfolder or less
	 */
	public static boolean isProjectSubfolder(String folderName)
	{
		// The "\\" shorthand, "\library" or anything below it; "\libraryX" does not match, because
		// the next char must be a delimiter.
		return folderName.startsWith(DOUBLE_SLASH)
				|| ( folderName.startsWith(LIB_FOLDER_NAME_STRING) &&
				     (folderName.length() == LIB_FOLDER_NAME_STRING.length() || folderName.charAt(LIB_FOLDER_NAME_STRING.length()) == MTEXTCS_PATH_DELIMITER_CHAR));

	}
	
	/**
	 * Checks, if the specified folder is part of the system directory tree
	 * @param folderName folder path to be checked, must not be null
	 * @return true, if it is part of the system directory tree
	 */
	public static boolean isSystemFolder(String folderName)
	{
		// "\kwsystem" or anything below it; "\kwsystemX" does not match.
		return folderName.startsWith(SYSTEM_FOLDER_NAME_PATH) && (folderName.length() == SYSTEM_FOLDER_NAME_PATH.length()
			|| folderName.charAt(SYSTEM_FOLDER_NAME_PATH.length()) == MTEXTCS_PATH_DELIMITER_CHAR);
	}
	
	/**
	 * Checks, if the specified folder is neither a project subfolder nor part of the system directory tree
	 * @param folderName folder path to be checked, must not be null
	 * @return true, if it is a document subfolder (or less)
	 */
	public static boolean isDocumentFolder(String folderName)
	{
		// Relative names count as document folders as well.
		return !isProjectSubfolder(folderName) && !isSystemFolder(folderName);
	}
	
	/**
	 * Checks if folderPath defines an embedded folder path.
	 * @param path folder path, may be null
	 * @return true, if the path starts with the embedded mark or the embedded folder name
	 */
	public static boolean isEmbeddedFolderPath(String path)
	{
		// Null and empty give false. Unlike fromPath, "~/" and a leading '/' are accepted as well.
		if (path == null || path.length() == 0)
		{
			return false;
		}
		else if ((path.startsWith(EMBEDDED_MARK)) || (path.startsWith("~/")) || (path.equals(EMBEDDED_TILDE)))
		{
			return true;
		}
		else if (path.charAt(0) == '\\' || path.charAt(0) == '/')
		{
			// Checks that "embedded" follows the first character, e.g. "/embedded/x".
			int end = 1 + EMBEDDED_NAME_STRING.length();
			return path.regionMatches(1, EMBEDDED_NAME_STRING, 0, EMBEDDED_NAME_STRING.length())
				&& (path.length() == end || path.charAt(end) == '\\' || path.charAt(end) == '/');
		}
		return false;
	}
	
	/**
	 * The constant <i>"\\"</i> is used as project name indicator in the DOM model
	 * and for other purposes (shortened path).
	 */
	public static final String DOUBLE_SLASH = MTEXTCS_PATH_DELIMITER_STRING + MTEXTCS_PATH_DELIMITER_STRING;

	// Support 'embedded' folder 
	private static final String EMBEDDED_TILDE = "~";
	/**
	 * EMPTY above calls fromPath, which reads this and EMBEDDED_TILDE during class initialisation;
	 * that works only because both are compile-time constants. Made non-constant, they would still
	 * be null there.
	 */
	public static final String EMBEDDED_MARK = EMBEDDED_TILDE + MTEXTCS_PATH_DELIMITER_STRING;

	/**
	 * Splits the given fragment name into the list of the project fragment names and 
	 * adds them to the passed {@link List}.
	 * @param fragments fragments names separated by ',' (comma), optionally quoted with '
	 * @param result list where the fragments names will be added found
	 */
	public static void splitFragmentList(String fragments, List<String> result) {
	    // Empty parts are skipped and spaces are kept: "'a',,b" gives a and b, "a, b" gives "a"
	    // and " b". A null string adds nothing.
	    String[] frags = split(fragments, ',');
	    for (String next : frags) {
	        // Quotes are removed only when both ends carry one.
	        if (next.startsWith("'") && next.endsWith("'")) { //$NON-NLS-1$ //$NON-NLS-2$
	            // eliminate quotes
	            next = next.substring(1, next.length()-1);
	        }
	        result.add(next);
	    }
	}

	/**
	 * @param projectName project name, possibly containing a fragment definition
	 * @param checkFragments if true, a fragment definition in the project name will be set as the project fragments.
	 * @return FolderName of the fully qualified project name
	 * @see #fromProjectName(String)
	 */
	public static FolderName fromProjectName(String projectName, boolean checkFragments)
	{
		// Without checkFragments, brackets stay part of the literal project name.
		if (checkFragments && FolderName.isProjectFragment(projectName))
		{
			List<String> fragments = new ArrayList<String>();
			String base = removeProjectFragment(projectName, fragments);
			FolderName result = fromProjectName(base);
			// Set on the fresh instance from fromProjectName, so no shared constant is changed.
			result.setProjectFragments(fragments);
			return result;
		}
		else
			return fromProjectName(projectName);
	}

	/**
	 * Splits the passed project Name and removes any fragment
	 * definition. If fragments are found, the appropriate fragment
	 * names are added to <code>fragments</code>, if passed. 
	 * 
	 * @param projectName project fragment names
	 * @param fragments list getting all fragment names or NULL
	 * @return base project name without fragment definition
	 */
	public static String removeProjectFragment(String projectName, List<String> fragments) {
		int leftIndex = projectName.indexOf(LEFT_FRAGMENT_BRACKET);
		int rightIndex = projectName.indexOf(RIGHT_FRAGMENT_BRACKET);
		if (leftIndex > -1 && rightIndex > leftIndex) {
		    // With a null list the fragments are only stripped.
		    if (fragments != null) {
		        String fr = projectName.substring(leftIndex+1, rightIndex);
		        splitFragmentList(fr, fragments);
		    }
		    // Only the first bracket pair is cut: "p[a]x" gives "px".
		    return projectName.substring(0,leftIndex) + projectName.substring(rightIndex+1);
		} 
		
		return projectName;
	}

	public boolean isDocumentFolder()
	{
		// Same rule as the static variant, but on path elements.
		return !isProjectSubfolder() && !isSystemFolder();
	}

    public FolderName copy()
    {
        // Unlike getWithFragments, the fragment list is copied.
        return new FolderName(this, true);
    }

}
