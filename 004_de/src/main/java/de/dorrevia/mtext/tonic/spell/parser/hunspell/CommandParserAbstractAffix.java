/*
 * Parses an affix block: a header line with rule code, combine flag and entry count, then that
 * many entry lines. Each entry becomes a sub-rule through the subclass's createSubRule. After the
 * last entry, the group is turned into a rule with createRule and added to the rule set.
 * mRemaining decides whether a line is read as a header or an entry, so blocks cannot interleave.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRule;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellSubRule;

abstract class CommandParserAbstractAffix implements CommandParser {

	private final HunspellRuleSet mRuleSet;
	/**
	 * Entries still expected for the current block; 0 means the next line is read as a header, so
	 * a header count of 0 adds no rule.
	 */
	private int mRemaining = 0;
	private String mRuleCode;
	private boolean mCombineable;
	private HunspellSubRule[] mSubRules;

	CommandParserAbstractAffix(HunspellRuleSet ruleSet) {

		mRuleSet = ruleSet;
	}

	@Override
	public void parseCommand(String... parts) {
		if (mRemaining == 0)
			processFirst(parts);
		else
			processRest(parts);
	}

	/**
	 * Processes the first line from affix code.
	 * 
	 * <pre>
	 * Example: SFX I Y 2
	 * </pre>
	 * 
	 * @param parts
	 *            The command parts.
	 */
	private void processFirst(String[] parts) {
		if (parts.length < 4)
			throw new HunspellParseException("The command is not complete");
		String ruleCode = parts[1];
		if (mRuleCode != null && mRuleCode.equals(ruleCode))
			throw new HunspellParseException("Wrong number of commands with rule code: " + ruleCode);
		// Only an exact Y counts as combineable; any other value, lowercase y included, gives
		// false.
		boolean isCombineable = parts[2].equals("Y");
		int entriesCount = Integer.parseInt(parts[3]);
		mRuleCode = ruleCode;
		mCombineable = isCombineable;
		mRemaining = entriesCount;
		mSubRules = new HunspellSubRule[entriesCount];
	}

	/**
	 * Processes any further line from affix code.
	 * 
	 * <pre>
	 * Example: SFX I ies [^aeiou]y
	 * </pre>
	 * 
	 * @param parts
	 *            The command parts.
	 */
	private void processRest(String[] parts) {
		if (parts.length < 5)
			throw new HunspellParseException("The command is not complete");
		String ruleCode = parts[1];
		if (!ruleCode.equals(mRuleCode))
			throw new HunspellParseException("Wrong format");
		String charactersToRemove = parts[2];
		// 0 stands for an empty string in both the strip and add fields, and a condition of .
		// becomes null, meaning no condition.
		if (charactersToRemove.equals("0"))
			charactersToRemove = "";
		String[] additionParts = parts[3].split("/");
		assert additionParts.length >= 1;
		String charactersToAdd = additionParts[0];
		if (charactersToAdd.equals("0"))
			charactersToAdd = "";
		String continuationRules = additionParts.length > 1 ? additionParts[1] : null;
		String regexToMatch = parts[4];
		if (regexToMatch.equals("."))
			regexToMatch = null;

		HunspellSubRule subRule = createSubRule(regexToMatch, charactersToAdd, charactersToRemove, continuationRules);
		// Fills slots in file order: with 2 entries, mRemaining 2 writes index 0, then 1 writes
		// index 1, leaving 0 and completing the rule.
		mSubRules[mSubRules.length - mRemaining--] = subRule;
		if (mRemaining == 0)
			mRuleSet.addRule(createRule(mRuleCode, mCombineable, mSubRules));
	}

	protected abstract HunspellSubRule createSubRule(String regexToMatch, String charactersToAdd,
			String charactersToRemove, String continuationRules);

	protected abstract HunspellRule createRule(String ruleCode, boolean combineable, HunspellSubRule[] subRules);
}
