/*
 * Reads the minimum compound length from parts[1] and stores it in the settings.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;

/**
 * Hunspell COMPOUNDMIN command parser.
 */
class CommandParserCOMPOUNDMIN implements CommandParser {

	private final HunspellRuleSet mRuleSet;

	CommandParserCOMPOUNDMIN(HunspellRuleSet ruleSet) {

		mRuleSet = ruleSet;
	}

	@Override
	public String getName() {

		return "COMPOUNDMIN";
	}

	@Override
	public void parseCommand(String... parts) {

		if (parts.length < 2)
			throw new HunspellParseException("The command is not complete");
		String parameter = parts[1];
		// A non-numeric value throws NumberFormatException rather than HunspellParseException.
		int min = Integer.parseInt(parameter);
		mRuleSet.getSettings().setCompoundMin(min);
	}
}
