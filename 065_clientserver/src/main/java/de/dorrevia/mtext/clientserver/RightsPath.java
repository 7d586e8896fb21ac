package de.dorrevia.mtext.clientserver;

public class RightsPath {
	// the delimiter to form paths:
	public final static char PATH_DELIM = '.';
	public final static String PATH_DELIM_STRING = String.valueOf(PATH_DELIM);

	// Suffix for rights attributes.
	public final static String RIGHTS_ATRIBUTE = "_rights";

	/**
	 * The attribute name used for the empty root path in getFullAttributeName.
	 */
	public static final String RIGHTS_ROOT_ATRIBUTE = "folder-1";

	// Rights root path property
	public final static String[] ROOT_PATH =
			{ "Attribute", "Rights", "MText", "Folders" };

	/**
	 * Built during class initialisation from ROOT_PATH: "Attribute.Rights.MText.Folders.", ending
	 * in the delimiter.
	 */
	public final static String ROOT_PREFIX = getMUserPath(ROOT_PATH);

	// Rights root path for the content hub
	public final static String[] CONTENTHUB_ROOT_PATH =
			{ "Attribute", "Rights", "MText", "Folders", "library" };

	public final static String CONTENTHUB_RIGHTS_ATTRIBUTE = "_rightsContentHub";

	public final static String CONTENTHUB_ROOT_PREFIX = getMUserPath(CONTENTHUB_ROOT_PATH);

	/**
	* Joins the path parts into a rights path, each part followed by {@link #PATH_DELIM}.
	*/
	public static String getMUserPath(String[] parts) {
		StringBuffer result = new StringBuffer();
		// Every part, the last included, gets a trailing delimiter: {"A","B"} gives "A.B.". An
		// empty array gives an empty string.
		for (String part : parts) {
			result.append(part);
			result.append(PATH_DELIM);
		}
		return result.toString();
	}

	/**
	 * Converts a folder path in a full rights path.
	 * Returns an empty String, if the argument is null.
	 *
	 * @param folderPath the folderPath as elements delimited by backslashes.
	 */
	public static String getMUserPath(String folderPath) {
		if (folderPath == null) {
			return "";
		}

		String cooked = folderPath;

		// Remove a leading backslash.
		if (cooked.startsWith("\\")) {
			cooked = cooked.substring(1);
		}

		// Empty input or a lone backslash ends up empty here, so no bare delimiter is produced.
		if (cooked.length() <= 0) {
			return cooked;
		}

		// Append the delimiter at the end if not done yet.
		if (!cooked.endsWith("\\")) {
			// With the trailing backslash added, "\\A\\B" ends up as "A.B.".
			cooked += "\\";
		}

		// Replace the remaining backslashes with PATH_DELIM.
		return cooked.replace('\\', PATH_DELIM);
	} // getMUserPath

	/**
	 * Gets the full name of the RIGHTS attribute of a folder by its path.
	 */
	public static String getFullAttributeName(String path) {
		// An empty path maps to the root attribute. Other paths already end in the delimiter:
		// "A.B." gives "Attribute.Rights.MText.Folders.A.B._rights".
		return path.length() == 0 ? ROOT_PREFIX + RIGHTS_ROOT_ATRIBUTE : ROOT_PREFIX + path + RIGHTS_ATRIBUTE;
	}

	/**
	 * Gets the full name of the content hub RIGHTS attribute of a folder by its path.
	 */
	public static String getFullAttributeNameContentHub(String path) {
		// Uses ROOT_PREFIX, not CONTENTHUB_ROOT_PREFIX, and has no special case for the empty
		// path.
		return ROOT_PREFIX + path + CONTENTHUB_RIGHTS_ATTRIBUTE;
	}

	/**
	 * Gets the full name of the RIGHTS attribute of a folder by its path.
	 */
	public static String getFullAttributeName(String[] pathParts) {
		String path = getMUserPath(pathParts);
		return getFullAttributeName(path);
	}

} // class RightsPath
