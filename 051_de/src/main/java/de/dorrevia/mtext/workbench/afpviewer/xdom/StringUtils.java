package de.dorrevia.mtext.workbench.afpviewer.xdom;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StringUtils {
	/**
	 * Requires a non-empty string, because substring(0, 1) throws on an empty one. The rest is
	 * lowercased, e.g. "bOTTOM" gives "Bottom".
	 */
	public static String firstToUpper(String string) {
		return string.substring(0, 1).toUpperCase() + string.substring(1).toLowerCase();
	}

	/**
	 * Keys must be lowercase, because formatFieldName looks up each word's lowercase form.
	 */
	public static final Map<String, String> REPLACE_KEYWORDS = new HashMap<String, String>();
	static {
		REPLACE_KEYWORDS.put("obj", "Object");
		REPLACE_KEYWORDS.put("num", "Number of");
	}
	
	/**
	 * Each pattern rejoins words that the field-name split broke apart, e.g. "I Ds" back into
	 * "IDs".
	 */
	public static final Map<String, String> REPLACE_REGEX = new HashMap<String, String>();
	static {
		REPLACE_REGEX.put("\\sI\\sDs(\\s|$)", " IDs$1");
		REPLACE_REGEX.put("\\sLI\\sDs(\\s|$)", " LIDs$1");
	}

	/**
	 * Formats an enum string to a beautiful string.
	 * <p>
	 * E.g. <code>LEFT_BOTTOM</code> returns <i>Left Bottom</i>
	 * <p>
	 * @param enumName the enum name in constant case
	 * @param forceUpper parts (in lower case) that are written in upper case. Can be <code>null</code>.
	 * @param dontFormat parts that are kept unchanged. Can be <code>null</code>.
	 * @param replace parts that are replaced by the mapped value
	 * @return the formatted string.
	 */
	public static String formatEnum(String enumName, List<String> forceUpper, List<String> dontFormat, Map<String, String> replace) {
		// Each underscore-separated part is handled on its own and the parts are rejoined with
		// single spaces.
		String[] parts = enumName.split("_");
		for (int i = 0; i < parts.length; i++) {
			String part = parts[i];
			// dontFormat is checked first and matches exact case, so a listed part skips
			// replacement and upper-casing.
			if (dontFormat != null && dontFormat.contains(part))
				continue;
			// replace must not be null. forceUpper is compared against the part in lowercase, so
			// its entries must be lowercase.
			if (replace.containsKey(part))
				parts[i] = replace.get(part);
			else if (forceUpper != null && forceUpper.contains(part.toLowerCase()))
				parts[i] = part.toUpperCase();
			else
				parts[i] = firstToUpper(part);
		}
		
		return join(parts, " ");
	}
	
	/**
	 * The delimiter goes only between pieces. An empty array gives "".
	 */
	public static String join(String[] pieces, String delimiter) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pieces.length; i++) {
			sb.append(pieces[i]);
			if (i < pieces.length-1)
				sb.append(delimiter);
		}
		return sb.toString();
	}
	
	/**
	 * Method parses a java field name (written in pascal case) and formats it to some beautiful pascal case string.
	 * 
	 * <p>
	 * e.g:
	 * <li> {@code mSCLSSetCode} is formatted to {@code SCLS Set Code}
	 * <li> {@code mXavDataIDEntry} is formatted to {@code Xav Data ID Entry}
	 * <li> {@code mSetFontBarcodeIFS} is formatted to {@code Set Font Barcode IFS}
	 * <li> {@code mCompactionOption} is formatted to {@code Compaction Option}
	 */
	public static String formatFieldName(String fieldName) {
		// Breaks go before the last capital of an acronym that starts a word ("SCLSSet" becomes
		// "SCLS Set"), between a non-capital and a capital, and between a letter and a non-letter.
		String regex = String.format("%s|%s|%s", "(?<=[A-Z])(?=[A-Z][a-z])", "(?<=[^A-Z])(?=[A-Z])",
				"(?<=[A-Za-z])(?=[^A-Za-z])");

		// Only one leading "m" is stripped, e.g. "mSCLSSetCode" becomes "SCLSSetCode" and then
		// "SCLS Set Code".
		String pascalCase = fieldName.replaceFirst("^m", "")
									 .replaceAll(regex, " ");
		String[] split = pascalCase.split(" ");
		
		for (int i = 0; i < split.length; i++) {
			String string = split[i];
			if(REPLACE_KEYWORDS.containsKey(string.toLowerCase()))
				split[i] = REPLACE_KEYWORDS.get(string.toLowerCase());
		}
		
		String join = join(split, " ");
		
		// The regex fixes run on the joined string, because they match across word boundaries.
		for (Map.Entry<String, String> entry : REPLACE_REGEX.entrySet())
			join = join.replaceAll(entry.getKey(), entry.getValue());
			
		return join;
	}

	public static String formatHexID(int identifier) {
		// In uppercase and separated by space

		String hex = Integer.toHexString(identifier).toUpperCase();
		// Digits are paired from the left. For example, 0x1A2B gives "0x1A 2B" and 0xABC gives
		// "0xAB C".
		String[] split = hex.split("(?<=\\G.{2})");
		String hexStr = join(split, " ");
		return String.format("0x%s", hexStr);
	}
}
