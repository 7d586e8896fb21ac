/*
 * Validates document, model and path names, repairs names by replacing or dropping characters, and
 * checks general string arguments, throwing IllegalArgumentException when a check fails. The name
 * checks all go through isValidDocumentNameInternal, which first measures the name, then enforces
 * a length of 1 to 128 and finally asks DocumentName.isAllowedCharacter about every character,
 * using the same two flags.
 */
package de.dorrevia.mtext.clientserver.naming;

import de.dorrevia.mtext.resource.DocumentName;

public class DocumentNameValidator
{
	// ============= Public Methods =============

	public static boolean isModelName(String docName)
	{
		if (docName == null || docName.length() == 0)
			return false;

		return docName.charAt(0) == '#';
	}

	public static boolean isValidDocumentName(String name, boolean modelAllowed)
	{
		return isValidDocumentNameInternal(name, false, modelAllowed);
	}

	private static boolean isValidDocumentNameInternal(String name, boolean pathDelimiterAllowed, boolean modelTokenAllowed)
	{
		return isValidDocumentNameInternal(name, pathDelimiterAllowed, modelTokenAllowed, true);
	}

	private static boolean isValidDocumentNameInternal(String name, boolean pathDelimiterAllowed,
			boolean modelTokenAllowed, boolean checkLength)
	{
		if (name == null)
			return false;

		final int	length			= name.length();
		int	stringLength = length;

		// A leading '#' does not count towards the length limit, so "#abc" is measured as 3.
		if (modelTokenAllowed && name.length() > 0 && name.charAt(0) == '#')
		{
			// internal marker for model characters
			--stringLength;
		}

		if (pathDelimiterAllowed)
		{
			// When delimiters are allowed, only the part after the last backslash is measured, and
			// this replaces any '#' adjustment: for "a\bc", pathEnd is 1 and stringLength is 4 - 1
			// - 1 = 2.
			final int pathEnd = name.lastIndexOf('\\');

			if (pathEnd > -1)
				stringLength = (name.length() - pathEnd - 1);
		}

		// The test of the length is optional
		if (checkLength)
		{
			if (stringLength < 1 || stringLength > 128)
			{
				return false;
			}
		}

		// The loop scans the full name, including any '#' or backslashes, and the flags decide
		// whether those characters pass.
		for (int index = 0; index < length; ++index)
		{
			final char character = name.charAt(index);

			if (!DocumentName.isAllowedCharacter(pathDelimiterAllowed, modelTokenAllowed, character))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * @param replaceCharacter
	 *            an alternative character or '\0' if a character should be skipped
	 */
	public static String makeValidDocumentName(String name, char replaceCharacter)
	{
		final StringBuilder result = new StringBuilder(name.length());

		for (int i = 0; i < name.length(); ++i)
		{
			final char c = name.charAt(i);

			if (!DocumentName.isAllowedCharacter(false, false, c))
			{
				// Passing '\0' drops disallowed characters, so the result can be shorter than the
				// input or even empty.
				if (replaceCharacter != '\0')
				{
					result.append(replaceCharacter);
				}
			}
			else
			{
				result.append(c);
			}
		}

		return result.toString();
	}

	public static void checkIllegalModelName(String text) throws IllegalArgumentException
	{
		if (!isValidDocumentNameInternal(text, false, false))
		{
			throw new IllegalArgumentException("Illegal model name.");
		}
	}

	public static void checkIllegalDocumentName(String text) throws IllegalArgumentException
	{
		if (!isValidDocumentNameInternal(text, false, false))
		{
			throw new IllegalArgumentException("Illegal document/model name (" + text + ")");
		}
	}

	public static void checkIllegalModelReference(String text) throws IllegalArgumentException
	{
		if (!isValidDocumentNameInternal(text, true, false))
		{
			throw new IllegalArgumentException("Illegal model reference (" + text + ")");
		}
	}

	public static void checkIllegalFullDocumentName(String text) throws IllegalArgumentException
	{
		// Full names skip the length check but still allow both delimiters and the model marker.
		if (!isValidDocumentNameInternal(text, true, true, false))
		{
			throw new IllegalArgumentException("Illegal document/model name.");
		}
	}

	public static void checkIllegalProjectName(String text) throws IllegalArgumentException
	{
		// Only null or empty project names are rejected, and no character check is made.
		if (text != null && text.length() != 0)
			return;

		throw new IllegalArgumentException("Illegal project name.");
	}

	public static void checkStringLength(String text, int max) throws IllegalArgumentException
	{
		// The null check runs first so the length test cannot fail on null.
		checkStringNotNull(text);

		if (text.length() > max)
		{
			throw new IllegalArgumentException("Illegal argument: too long.");
		}
	}

	public static void checkStringNotNull(String text) throws IllegalArgumentException
	{
		if (text != null)
			return;

		throw new IllegalArgumentException("Argument value is null.");
	}

	/**
	 * @param allowTab
	 *            if <code>true</code> the tabulator character is allowed
	 */
	public static void checkContainsFirstAsciiChars(String text, boolean allowTab)
	{
		if (text == null)
		{
			throw new IllegalArgumentException("Argument text is null");
		}

		for (int i = 0, l = text.length(); i < l; ++i)
		{
			final char c = text.charAt(i);

			// Control characters below 32 are not allowed in a string
			if (c < 32 || c > '\uFFFF')
			{
				// Tab (code 9) is the only control character that can be let through.
				if (allowTab && c == '\t')
				{
					continue;
				}

				throw new IllegalArgumentException("Illegal argument: \"" + text + "\" contains an illegal character.");
			}
		}
	}
}
