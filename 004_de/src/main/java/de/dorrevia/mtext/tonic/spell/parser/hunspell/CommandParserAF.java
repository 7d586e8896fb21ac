/*
 * Collects AF lines for the rule set. It skips the first AF line and passes parts[1] of each later
 * line to addAlias.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;

/**
 * Hunspell AF command parser.
 */
class CommandParserAF implements CommandParser {

	private final HunspellRuleSet mRuleSet;
	private boolean mFirst = true;

	CommandParserAF(HunspellRuleSet ruleSet) {

		mRuleSet = ruleSet;
	}

	@Override
	public String getName() {

		return "AF";
	}

	@Override
	public void parseCommand(String... parts) {

		if (parts.length < 2)
			throw new HunspellParseException("The command is not complete");
		if (mFirst)
			mFirst = false;
		else {
			String affix = parts[1];
			mRuleSet.addAlias(affix);
		}
	}
}
