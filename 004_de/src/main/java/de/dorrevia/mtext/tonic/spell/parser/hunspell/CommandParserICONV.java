package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.Settings;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;

/**
 * Hunspell ICONV command parser.
 */
class CommandParserICONV implements CommandParser {

	private final HunspellRuleSet mRuleSet;
	private boolean mFirst = true;

	CommandParserICONV(HunspellRuleSet ruleSet) {

		mRuleSet = ruleSet;
	}

	@Override
	public String getName() {

		return "ICONV";
	}

	/**
	 * Processes an ICONV command. Something like:
	 * 
	 * <pre>
	 * ICONV &lt;s1&gt; &lt;s2&gt;
	 * </pre>
	 * 
	 * @param parts
	 *            The command parts.
	 */
	@Override
	public void parseCommand(String... parts) {

		if (parts.length < 2)
			throw new HunspellParseException("The command is not complete");
		// The first ICONV line is the count header and is skipped.
		if (mFirst)
			mFirst = false;
		else {
			if (parts.length < 3)
				throw new HunspellParseException("The command is not complete");
			Settings settings = mRuleSet.getSettings();
			// A repeated source string replaces the earlier mapping. The table is shared with
			// IGNORE.
			settings.getInputConversionTable().put(parts[1], parts[2]);
		}
	}
}
