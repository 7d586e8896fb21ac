/*
 * Sets the rule set's flag format from parts[1] by matching it against each HunspellFlag
 * constant's type string; an unmatched value raises HunspellParseException.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellFlag;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;

/**
 * Hunspell FLAG command.
 */
class CommandParserFLAG implements CommandParser {

	private final HunspellRuleSet mRuleSet;

	CommandParserFLAG(HunspellRuleSet ruleSet) {

		mRuleSet = ruleSet;
	}

	@Override
	public String getName() {

		return "FLAG";
	}

	@Override
	public void parseCommand(String... parts) {

		if (parts.length < 2)
			throw new HunspellParseException("The command is not complete");
		String parameter = parts[1];
		HunspellFlag flag = parseFlag(parameter);
		if (flag != null)
			mRuleSet.setFlag(flag);
		else
			throw new HunspellParseException("Unknown FLAG type: " + parameter);
	}

	private HunspellFlag parseFlag(String string) {

		// Linear scan with exact, case-sensitive equals; the first match wins, and null means no
		// constant matched.
		for (HunspellFlag flag : HunspellFlag.values())
			if (flag.getType().equals(string))
				return flag;
		return null;
	}
}
