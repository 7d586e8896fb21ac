/*
 * Turns on sharp-s checking in the rule set's settings; any parts after the command name are
 * ignored.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;

/**
 * Hunspell CHECKSHARPS command parser.
 */
class CommandParserCHECKSHARPS implements CommandParser {

	private final HunspellRuleSet mRuleSet;

	CommandParserCHECKSHARPS(HunspellRuleSet ruleSet) {

		mRuleSet = ruleSet;
	}

	@Override
	public String getName() {

		return "CHECKSHARPS";
	}

	@Override
	public void parseCommand(String... parts) {

		if (parts.length < 1)
			throw new HunspellParseException("The command is not complete");
		mRuleSet.getSettings().setCheckSharps(true);
	}
}
