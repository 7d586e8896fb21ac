/*
 * Reads a dictionary text file line by line and skips its first line. Each remaining line is split
 * into a word and a rule-code string at the first unescaped '/'. processLine extracts the two
 * parts. processWord resolves the codes through HunspellAppliedRules and runs each rule, and
 * accept strips ignored characters and adds every resulting word, with converted markers, to the
 * Storage. mLine counts lines per file and is reset by onNewFile; it is also the divisor of the
 * words-per-line ratio, and the first-line skip keeps it at two or more whenever processWord runs.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell;

import de.dorrevia.mtext.tonic.spell.parser.AbstractTextFileParser;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellAppliedRules;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellMarker;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRule;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleAffix;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellRuleSet;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.rule.HunspellWord;
import de.dorrevia.mtext.tonic.spell.storage.Storage;

import java.nio.charset.Charset;

/**
 * Parser for the '.dic' files.
 */
public class HunspellParserDic extends AbstractTextFileParser {
    private static final char DELIMITER_CHAR = '/';
    private static final char ESCAPE_CHAR = '\\';

    private int mLine = 0;

    private final Storage mStorage;
    private final HunspellRuleSet mRuleSet;

    /**
     * @param storage the storage to be updated
     * @param ruleSet the rule set
     * @param charset the character set
     */
    HunspellParserDic(Storage storage, HunspellRuleSet ruleSet, Charset charset) {
        super(charset);
        mStorage = storage;
        mRuleSet = ruleSet;
    }

    @Override
    protected void onNewFile() {
        mLine = 0;
    }

    @Override
    protected void processLine(String line) {
        // The post-increment makes the check see the old count, so only the first line of each
        // file is dropped.
        if (mLine++ == 0) {
            // the first line is skipped
            return;
        }

        StringBuilder word = new StringBuilder();
        StringBuilder rules = new StringBuilder();
        boolean blank = true;
        boolean split = false;

        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Leading blanks do not end the scan; they fall through, get appended to the word and
            // are removed by trim later. The first blank after a non-blank character stops the
            // scan, so nothing after it is read.
            if (c <= ' ') {
                if (!blank) {
                    break;
                }
            } else {
                // after the first non-blank character a blank ends the entry
                blank = false;
            }

            // Once split, every character up to the ending blank belongs to the rule codes,
            // backslashes and slashes included.
            if (split) {
                rules.append(c);
            } else if (c == ESCAPE_CHAR) {
                // count is this backslash plus the run directly before it, so only every second
                // backslash of a run is kept: for the text a\\b the first backslash gives 1 and is
                // dropped, the second gives 2 and is appended, yielding a\b.
                int count = 1 + countEscapeChars(line, i - 1);
                if (count % 2 == 0) {
                    word.append(c);
                }
            } else if (c == DELIMITER_CHAR) {
                // Only the single preceding character is checked: for the text 1\/2/AB the first
                // slash is kept, giving word "1/2" and rules "AB".
                char l = i > 0 ? line.charAt(i - 1) : '\0';
                if (l == ESCAPE_CHAR) {
                    word.append(c);
                } else {
                    split = true;
                }
            } else {
                word.append(c);
            }
        }

        // A line such as "/AB" leaves the word empty, so the delimiter itself becomes the word.
        if (word.length() == 0 && split) {
            word.append(DELIMITER_CHAR);
        }

        if (word.length() > 0) {
            String w = word.toString().trim();
            // Empty codes become null so HunspellAppliedRules.of returns its shared empty result.
            String r = rules.length() > 0 ? rules.toString().trim() : null;
            processWord(w, r);
        }
    }

    /**
     * Walks left from index i while characters are backslashes; i of -1 gives 0.
     */
    private int countEscapeChars(String string, int i) {
        int count = 0;
        for (int j = i; j >= 0 && string.charAt(j) == ESCAPE_CHAR; j--) {
            count++;
        }
        return count;
    }

    private void processWord(String word, String ruleCodes) {
        HunspellAppliedRules appliedRules = HunspellAppliedRules.of(ruleCodes, mRuleSet);

        HunspellWord w = new HunspellWord(word);
        w.setMarkers(appliedRules.getMarkers());

        // The base form is stored only when the word reports itself standalone; its derived forms
        // are still generated below either way.
        if (w.isStandalone()) {
            accept(w);
        }

        // skip affix rules once too many words per dictionary line have been generated
        int rat = mStorage.size() / mLine;
        boolean skipAffixes = rat > 24;
        // only allow combination if the number of combinations stays low - otherwise it will take
        // to long
        boolean allowCombining = mRuleSet.getCombinationNumber() < 100_000;

        for (HunspellRule rule : appliedRules.getRules()) {
            if (skipAffixes && rule instanceof HunspellRuleAffix) {
                continue;
            }
            // Every rule receives the full applied list so affix rules can find combinable
            // partners; accept is the sink for all generated words.
            rule.apply(w, appliedRules.getRules(), mRuleSet, allowCombining, this::accept);
        }
    }

    private void accept(HunspellWord word) {
        String string = word.getString();
        // Ignored characters are removed only when storing, after affix conditions were matched
        // against the full string.
        if (mRuleSet.hasIgnoredCharacters()) {
            string = mRuleSet.removeIgnoredCharacters(string);
        }
        mStorage.add(string, HunspellMarker.convert(word.getMarkers()));
    }
}
