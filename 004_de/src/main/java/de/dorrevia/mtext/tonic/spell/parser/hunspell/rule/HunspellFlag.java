package de.dorrevia.mtext.tonic.spell.parser.hunspell.rule;

import java.util.ArrayList;
import java.util.List;

/**
 * The FLAG types of a Hunspell affix file: how the rule codes of a word or affix are written.
 */
public enum HunspellFlag {

	/** The default: every character is one rule code. */
	SINGLE("ASCII"),

	/** Every character, a Unicode one too, is one rule code. */
	UTF8("UTF-8"),

	/** Every two characters are one rule code. */
	LONG("long"),

	/** The rule codes are decimal numbers separated by commas. */
	NUM("num");

	private final String mType;

	HunspellFlag(String type) {
		mType = type;
	}

	/**
	 * @return the value of the FLAG command that selects this type
	 */
	public String getType() {
		return mType;
	}

	/**
	 * Splits the rule codes of a word or affix into the single codes.
	 */
	public String[] splitRuleCodes(String ruleCodes) {
		List<String> result = new ArrayList<>();
		switch (this) {
			case NUM:
				for (String code : ruleCodes.split(",")) {
					if (!code.trim().isEmpty()) {
						result.add(code.trim());
					}
				}
				break;
			case LONG:
				for (int i = 0; i < ruleCodes.length(); i += 2) {
					result.add(ruleCodes.substring(i, Math.min(i + 2, ruleCodes.length())));
				}
				break;
			default:
				for (int i = 0; i < ruleCodes.length(); i = ruleCodes.offsetByCodePoints(i, 1)) {
					result.add(new String(Character.toChars(ruleCodes.codePointAt(i))));
				}
		}
		return result.toArray(new String[result.size()]);
	}
}
