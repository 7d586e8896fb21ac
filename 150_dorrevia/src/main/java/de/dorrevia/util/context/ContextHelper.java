package de.dorrevia.util.context;

/**
 * Helper methods used by context implementations to avoid code duplication.
 */
public final class ContextHelper {
	
	/**
	 * The prefix used to indicate a variable used in string values.
	 */
	private static final String VAR_PREFIX = "${";
	
	/**
	 * The postfix used to indicate a variable used in string values.
	 */
	private static final String VAR_POSTFIX = "}";

	/**
	 * Internal constructor. ContextHelper is a utility class with only static methods. So it has no instances.
	 */
	private ContextHelper() {
	}
	
	/**
	 * Converts the given url to a save url format which can be used to create URL instances in Java. The URL object is
	 * normally not tolerate and allow a syntax which may arise from possibly configurations. So this helper tries to
	 * create a URL string which conforms to the URL syntax.
	 * @param url the url which may not conform to the default URL syntax
	 * @return an url which is conforming to the default URL syntax
	 */
	public static String convertUrlString(String url) {
		
		String result = url;

		if (url.startsWith("file:")) {
			if (startsWithDriveLetter(5, url) ) {
				result = "file:///" + url.substring(5);
			}
			else if (url.startsWith("file://") && startsWithDriveLetter(7, url)) {
				result = "file:///" + url.substring(7);
			}
			else if (url.length() > 6 && url.charAt(5) == '\\' && url.charAt(6) == '\\') {
				result = "file://" + url.substring(5);
			}
		}
		
		return result;
	}

	/**
	 * Checks if at the given position inside the url a drive letter followed by a colon is contained like "C:". If yes
	 * true is returned.
	 * @param index the position of the possible drive letter
	 * @param url the URL string
	 * @return true if the url contains a drive letter directly after the given position, false otherwise
	 */
	public static boolean startsWithDriveLetter(int index, String url) {
		
		// Both the letter and the colon must lie inside the string, e.g. index 5 needs a length of
		// at least 7.
		if (url.length() < index + 2) {
			return false;
		}
		char driveLetter = url.charAt(index);
		boolean isDriveLetter = (driveLetter >= 'a' && driveLetter <= 'z') || (driveLetter >= 'A' && driveLetter <= 'Z');
		return isDriveLetter && url.charAt(index + 1) == ':';
	}
	
	/**
	 * Converts the given string to a boolean value. The following values are accepted:
	 * <ol>
	 * <li> False if the String equals ignoring case 'no' or 'false'.
	 * <li> True if the String equals ignoring case 'yes' or 'true'.
	 * <li> Otherwise the string is parsed as an integer, any value other than 0 is true.
	 * </ol>
	 * @param value the string value
	 * @return the converted boolean value
	 * @throws ContextBooleanFormatException thrown if the string value could not be converted
	 */
	public static boolean convertToBoolean(String value) throws ContextBooleanFormatException {
		
		String upperCaseValue = value.trim().toUpperCase();
		if ("FALSE".equals(upperCaseValue) || "NO".equals(upperCaseValue)) {
			return false;
		}
		else if ("TRUE".equals(upperCaseValue) || "YES".equals(upperCaseValue)) {
			return true;
		}
		else {
			try {
				// This parses the untrimmed value, so spaces around a number make it fail; "2" and
				// "-1" give true.
				int intValue = Integer.parseInt(value);  
				return intValue != 0;
			} catch (NumberFormatException ex) {
				throw new ContextBooleanFormatException("String '" + value + "' could not be converted to boolean.", ex);
			}
		}
	}

	/**
	 * Resolves all values of environment variables inside the given string value. The variables in a string value are
	 * written as ${name}. An occurrence of a variable in the string field is replaced by its value. Names without a dot
	 * are looked up as system properties with the prefix {@link Context#PROPERTIES_PREFIX}, names with a dot as they
	 * are; if no such system property exists the environment variable of that name is used.
	 * @param value the string value where the environment variables shall be resolved
	 * @return the string where all occurrences of variables are replaced with their normal values (for unresolved
	 * variables the name of the variable is reposted in the string)
	 */
	public static String resolveEnvVars(String value) {
		
		String result;
		// A null value gives null.
		if (value == null) {
			result = null;
		}
		else {
			StringBuilder sb = new StringBuilder(128);
			int[] index = new int[] {0};
			while (true) {
				// The search runs on the input only, so substituted values are never scanned again
				// for variables.
				int varIndex = value.indexOf(VAR_PREFIX, index[0]);
				if (varIndex < 0) {
					sb.append(value.substring(index[0]));
					break;
				}

				// After this step index[0] points at the first character of the variable name.
				index[0] = appendWithVarTokenSkipping(value, index[0], varIndex, sb);
				varIndex = index[0];
				int varEndIndex = value.indexOf(VAR_POSTFIX, varIndex);
				if (varEndIndex >= 0) {
					String varName = value.substring(varIndex, varEndIndex);
					String entryName;
					if (varName.indexOf('.') >= 0) {
						entryName = varName;
					}
					else {
						// For example "home" is looked up as system property "dorrevia.env.home",
						// while "user.home" is looked up unchanged.
						entryName = Context.PROPERTIES_PREFIX + varName;
					}
					String varValue = System.getProperty(entryName);
					index[0] = varEndIndex + 1;
					if (varValue == null) {
						// The environment lookup always uses the bare name, never the prefixed
						// one.
						varValue = System.getenv(varName);
					}
					if (varValue == null) {
						// An unresolved variable is kept as written, for example "${foo}".
						sb.append(VAR_PREFIX);
						sb.append(varName);
						sb.append(VAR_POSTFIX);
					}
					else {
						sb.append(varValue);
					}
				}
				else {
					// unterminated variable: keep the rest including the prefix unchanged
					sb.append(value.substring(index[0] - VAR_PREFIX.length()));
					break;
				}
			}
			result = sb.toString();
		}
		return result;
	}

	/**
	 * Adds the given string value to the given builder. The token of the variable is skipped.
	 * @param value the complete string value
	 * @param start the startIndex inside the value which shall be processed
	 * @param tokenIndex the index of the var token start inside the value
	 * @param result the stringBuilder where the data will be written to
	 * @return the index directly behind the var token prefix
	 */
	private static int appendWithVarTokenSkipping(String value, int start, int tokenIndex, StringBuilder result) {
		
		result.append(value.substring(start, tokenIndex));
		// The returned index lies two characters behind tokenIndex, past "${".
		return tokenIndex + VAR_PREFIX.length();		
	}
}
