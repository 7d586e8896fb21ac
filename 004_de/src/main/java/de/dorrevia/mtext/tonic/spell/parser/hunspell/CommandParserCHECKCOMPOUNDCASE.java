/*
 * Turns on compound case checking in the rule set's settings whenever the command appears; its
 * arguments are ignored.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;

/**
 * Hunspell CHECKCOMPOUNDCASE command parser.
 */
class CommandParserCHECKCOMPOUNDCASE implements CommandParser {

	private final HunspellRuleSet mRuleSet;

	CommandParserCHECKCOMPOUNDCASE(HunspellRuleSet ruleSet) {

		mRuleSet = ruleSet;
	}

	@Override
	public String getName() {

		return "CHECKCOMPOUNDCASE";
	}

	@Override
	public void parseCommand(String... parts) {

		mRuleSet.getSettings().setCheckCompoundCase(true);
	}
}
