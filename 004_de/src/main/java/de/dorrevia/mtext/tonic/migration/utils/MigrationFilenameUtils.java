package de.dorrevia.mtext.tonic.migration.utils;

import de.dorrevia.mtext.tonic.migration.exceptions.TonicMigrationException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility functions to cut file paths.
 */
@SuppressFBWarnings("SECPTI")
public class MigrationFilenameUtils {

	private MigrationFilenameUtils() {
	}

	/**
	 * Captures the text after the last dot; the possessive quantifier avoids backtracking.
	 */
	private static final Pattern PATTERN_EXTENSION = Pattern.compile("\\.([^.]*+)$");

	/**
	 * Returns a new file with the help of the <code>newExtension</code>.
	 *
	 * @param newExtension The new extension (without leading <code>'.'</code>).
	 */
	public static File changeExtension(File file, String newExtension) {
		String path = file.getPath();

		// E.g. "d/a.txt" with "xml" gives "d/a.xml"; without an extension ".xml" is appended.
		String newPath = removeLastExtension(path) + "." + newExtension;

		return new File(newPath);
	}

	public static String removeAllExtensions(String path) {
		// Strips from the first dot of the last segment, e.g. "d/a.tar.gz" gives "d/a"; dots in
		// directory names stay.
		return path.replaceAll("\\.[^/\\\\]*+$", "");
	}

	public static String removeLastExtension(String path) {
		// Strips only the last extension, e.g. "d/a.tar.gz" gives "d/a.tar".
		return path.replaceAll("\\.[^/\\\\\\.]*+$", "");
	}

	/**
	 * Returns "" for "a" and "a."; "a.tar.gz" gives "gz".
	 */
	public static String extractExtension(File file) {
		String filename = file.getName();
		Matcher matcher = PATTERN_EXTENSION.matcher(filename);
		if (!matcher.find()) {
			return "";
		} else {
			return matcher.group(1);
		}
	}

	/** Checks the extension of the file, unless the file is null */
	public static void checkExtensionOrNull(File file, String expectedExtension) throws TonicMigrationException {
		if (file != null) {
			checkExtension(file, expectedExtension);
		}
	}

	/** Throws if the file does not have the expected extension (ignoring case) */
	public static void checkExtension(File file, String expectedExtension) throws TonicMigrationException {
		String extension = extractExtension(file);
		// expectedExtension is given without the dot.
		if (!expectedExtension.equalsIgnoreCase(extension)) {
			throw new TonicMigrationException(String.format("Invalid extension, expected '%s', actual '%s'.", expectedExtension, extension));
		}
	}
}
