/*
 * Collects COMPOUNDRULE patterns and turns them into compiled regular expressions in two phases,
 * driven by rule-set callbacks. After the affix file is loaded, each non-operator character of
 * each pattern gets a HunspellRuleCollector, so dictionary words carrying that flag are gathered.
 * After the dictionary is loaded, each pattern is rewritten with those words in place of the flag
 * characters and compiled. The finished list goes to the settings, and the parser's collections
 * are cleared.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.Pattern;
import de.dorrevia.mtext.tonic.spell.PatternFactory;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellFlag;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleCollector;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hunspell COMPOUNDRULE command parser.
 */
class CommandParserCOMPOUNDRULE implements CommandParser {

	/**
	 * Operator characters are left as they are, both when extracting flags and when building
	 * patterns.
	 */
	private static final String REGEX_CHARS = "*?()|";

	private final HunspellRuleSet mRuleSet;
	private boolean mFirst = true;
	/**
	 * Holds the raw patterns between parsing and onDicLoaded; the first COMPOUNDRULE line is
	 * skipped and never stored.
	 */
	private final List<String> mRawCompoundRules = new ArrayList<>();
	private final Map<String, HunspellRuleCollector> mRules = new HashMap<>();

	CommandParserCOMPOUNDRULE(HunspellRuleSet ruleSet) {

		mRuleSet = ruleSet;
		// Both callbacks are registered in the constructor, so this parser must exist before the
		// rule set fires them.
		ruleSet.addOnAffLoaded(new Runnable() {

			@Override
			public void run() {

				onAffLoaded();
			}
		});
		ruleSet.addOnDicLoaded(new Runnable() {

			@Override
			public void run() {

				onDicLoaded();
			}
		});
	}

	@Override
	public String getName() {

		return "COMPOUNDRULE";
	}

	@Override
	public void parseCommand(String... parts) {

		if (parts.length < 2)
			throw new HunspellParseException("The command is not complete");
		if (mFirst)
			mFirst = false;
		else {
			String compoundRule = parts[1];
			mRawCompoundRules.add(compoundRule);
		}
	}

	private void onAffLoaded() {

		if (mRawCompoundRules.isEmpty())
			return;
		HunspellFlag flag = mRuleSet.getFlag();
		if (flag != HunspellFlag.SINGLE) {
			// Clears the collected patterns before throwing, so onDicLoaded later has nothing to
			// compile.
			mRawCompoundRules.clear();
			throw new HunspellParseException("Flag " + flag + " is not supported for COMPOUNDRULE");
		}
		// A set, so a flag used in several patterns gets a single collector.
		Set<String> ruleCodes = new HashSet<>();
		for (String rawCompoundRule : mRawCompoundRules) {
			String[] strings = extractRuleCodesFromRegex(rawCompoundRule);
			ruleCodes.addAll(Arrays.asList(strings));
		}
		// setup rules
		for (String ruleCode : ruleCodes) {
			HunspellRuleCollector rule = new HunspellRuleCollector(ruleCode);
			mRules.put(ruleCode, rule);
			mRuleSet.addRule(rule);
		}
	}

	private String[] extractRuleCodesFromRegex(String string) {

		// every character that is not a regex operator is taken as a rule code
		HashSet<String> set = new HashSet<>();
		for (int i = 0; i < string.length(); i++) {
			String c = "" + string.charAt(i);
			if (REGEX_CHARS.contains(c))
				continue;
			set.add(c);
		}
		return set.toArray(new String[0]);
	}

	private void onDicLoaded() {

		List<Pattern> patterns = new ArrayList<>(mRawCompoundRules.size());
		for (String rawCompoundRule : mRawCompoundRules) {
			patterns.add(createPattern(rawCompoundRule));
		}
		mRuleSet.getSettings().setCompoundRules(patterns);
		// Clearing both collections releases the word lists; a later call would publish an empty
		// pattern list.
		mRawCompoundRules.clear();
		mRules.clear();
	}

	/**
	 * With rule "AB*", where A has the words "one" and "two" and B has "x", the result is
	 * "^(one|two)(x)*$". Regex metacharacters in words are escaped with a backslash.
	 */
	private Pattern createPattern(String compoundPattern) {

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < compoundPattern.length(); i++) {
			String c = "" + compoundPattern.charAt(i);
			HunspellRuleCollector rule = mRules.get(c);
			if (rule != null && !rule.getWords().isEmpty()) {
				builder.append('(');
				join(builder, rule.getWords(), '|');
				builder.append(')');
			} else {
				// either unknown character or no word with this rule code
				builder.append(c);
			}
		}
		// The anchors make a word match only when the whole word fits the compound, not just part
		// of it.
		return PatternFactory.compile("^" + builder.toString() + "$");
	}

	private void join(StringBuilder out, Iterable<String> strings, char sep) {

		// A separator goes before every word except the first: words x and y give x|y.
		boolean first = true;
		for (String string : strings) {
			if (first)
				first = false;
			else
				out.append(sep);
			out.append(escapeRegex(string));
		}
	}

	private static String escapeRegex(String string) {

		StringBuilder out = new StringBuilder(string.length());
		for (int i = 0; i < string.length(); i++) {
			char ch = string.charAt(i);
			// Any of these characters in a word, such as the dot in a.b, gets a backslash so it
			// matches literally, giving a\.b.
			if ("\\.[]{}()*+?^$|".indexOf(ch) >= 0)
				out.append('\\');
			out.append(ch);
		}
		return out.toString();
	}
}
