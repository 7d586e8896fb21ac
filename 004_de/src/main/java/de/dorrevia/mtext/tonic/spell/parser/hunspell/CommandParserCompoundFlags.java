/*
 * Handles a compound-flag command whose name and markers are fixed in the constructor. The flag in
 * parts[1] is registered as a HunspellRuleMarker carrying those markers, and the settings record
 * that compound flags are in use.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellMarker;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleMarker;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;

/**
 * Hunspell flag setting command parser.
 */
class CommandParserCompoundFlags implements CommandParser {

	private final HunspellRuleSet mRuleSet;
	private final String mName;
	private final HunspellMarker[] mMarkers;

	CommandParserCompoundFlags(HunspellRuleSet ruleSet, String name, HunspellMarker... markers) {

		mRuleSet = ruleSet;
		mName = name;
		mMarkers = markers;
	}

	@Override
	public String getName() {

		return mName;
	}

	@Override
	public void parseCommand(String... parts) {

		if (parts.length < 2)
			throw new HunspellParseException("The command is not complete");
		String parameter = parts[1];
		// Set on every such command, so one occurrence is enough to switch it on.
		mRuleSet.getSettings().setCompoundFlagUsed(true);
		mRuleSet.addRule(new HunspellRuleMarker(parameter, mMarkers));
	}
}
