/*
 * Registers the characters of parts[1] as ignored: each one is mapped to the empty string in the
 * input conversion table, and the whole set is stored on the rule set.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;

import java.util.HashSet;
import java.util.Map;

/**
 * Hunspell IGNORE command parser.
 */
class CommandParserIGNORE implements CommandParser {

	private final HunspellRuleSet mRuleSet;

	CommandParserIGNORE(HunspellRuleSet ruleSet) {

		mRuleSet = ruleSet;
	}

	@Override
	public String getName() {

		return "IGNORE";
	}

	@Override
	public void parseCommand(String... parts) {

		if (parts.length < 2) {
			throw new HunspellParseException("The command is not complete");
		}
		Map<String, String> table = mRuleSet.getSettings().getInputConversionTable();
		String ignore = parts[1];
		HashSet<Character> chars = new HashSet<>();
		for (int i = 0; i < ignore.length(); i++) {
			char c = ignore.charAt(i);
			// ignored characters are removed through the input conversion table
			table.put(String.valueOf(c), "");
			chars.add(c);
		}
		// Replaces any earlier set rather than merging with it; after a second IGNORE this set
		// holds only the new characters, while table entries from both remain.
		mRuleSet.setIgnoredCharacters(chars);
	}
}
