/*
 * Holds the state built from the affix file and consulted while the dictionary is read: encoding,
 * flag format, rules by code, aliases, ignored characters and settings. onAffLoaded runs its
 * listeners, logging and skipping any that throw, and computes the combination number from
 * combineable sub-rule counts. onDicLoaded runs the second listener group and then drops the rule
 * map. The expected order is: add rules, onAffLoaded, read the dictionary, onDicLoaded; after that
 * getRule and addRule throw NullPointerException.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell.rule;

import de.dorrevia.mtext.tonic.spell.LogManager;
import de.dorrevia.mtext.tonic.spell.Settings;
import de.dorrevia.mtext.tonic.spell.SettingsImpl;
import de.dorrevia.mtext.tonic.spell.parser.hunspell.HunspellParseException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HunspellRuleSet {

    private String mEncoding;
    private HunspellFlag mFlag;
    /**
     * Insertion order is kept, so onAffLoaded visits rules in the order they were added.
     */
    private Map<String, HunspellRule> mRules;
    /**
     * Null until onAffLoaded has run.
     */
    private Integer mCombinationNumber;

    /**
     * Null means no aliases were declared, which hasAliases relies on, so the list is only created
     * on the first addAlias.
     */
    private List<String> mAliases;
    /**
     * Kept sorted so removeIgnoredCharacters can binary-search it; null means none are set.
     */
    private char[] mIgnoredCharacters;

    private final Settings mSettings;

    private final List<Runnable> mOnAffLoaded = new ArrayList<>();
    private final List<Runnable> mOnDicLoaded = new ArrayList<>();

    /**
     * Codes already logged, in order of first report.
     */
    private Set<String> mReportedUnknownRules = new LinkedHashSet<>();

    public HunspellRuleSet(String encoding) {
        mEncoding = encoding;
        // Default flag format until setFlag is called.
        mFlag = HunspellFlag.SINGLE;
        mRules = new LinkedHashMap<>();
        mSettings = new SettingsImpl();
    }

    public String getEncoding() {
        return mEncoding;
    }

    public void setEncoding(String encoding) {
        mEncoding = encoding;
    }

    public HunspellFlag getFlag() {
        return mFlag;
    }

    public void setFlag(HunspellFlag flag) {
        mFlag = flag;
    }

    public void addRule(HunspellRule rule) {
        // A second rule with the same code replaces the first.
        mRules.put(rule.getCode(), rule);
    }

    public HunspellRule getRule(String ruleCode) {
        return mRules.get(ruleCode);
    }

    public void addAlias(String affix) {
        if (mAliases == null) {
            mAliases = new ArrayList<>();
        }
        mAliases.add(affix);
    }

    public String getAlias(int i) {
        // Alias numbers are 1-based: 1 returns the first alias added; 0 or a number above the
        // count throws IndexOutOfBoundsException.
        return mAliases.get(i - 1);
    }

    /**
     * The aliases are required to be able to apply the correct rules for the given word.
     *
     * @return true if there are aliases defined
     */
    public boolean hasAliases() {
        return (mAliases != null);
    }

    public boolean hasIgnoredCharacters() {
        return mIgnoredCharacters != null;
    }

    public void setIgnoredCharacters(Set<Character> ignored) {
        // An empty set still makes hasIgnoredCharacters true, though nothing is removed.
        char[] chars = new char[ignored.size()];
        int i = 0;
        for (char c : ignored) {
            chars[i++] = c;
        }
        Arrays.sort(chars);
        mIgnoredCharacters = chars;
    }

    public String removeIgnoredCharacters(String word) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            // A negative result means the character is not ignored, so only such characters are
            // kept.
            if (Arrays.binarySearch(mIgnoredCharacters, c) < 0) {
                out.append(c);
            }
        }
        return out.toString();
    }

    public void onAffLoaded() {
        for (Runnable runnable : mOnAffLoaded) {
            try {
                runnable.run();
            } catch (Exception e) {
                // Parse exceptions log just their message; other exceptions log toString, which
                // includes the class name.
                String message = (e instanceof HunspellParseException
                        ? e.getMessage()
                        : e.toString());
                LogManager.log("Parse exception - " + message);
            }
        }

        // Sums sub-rules, not rules; e.g. combineable prefixes with 3 and 4 sub-rules and one
        // combineable suffix with 10 give 7 * 10 = 70. Rules that are not combineable add 0.
        int combineablePrefixes = 0;
        int combineableSuffixes = 0;
        for (HunspellRule rule : mRules.values()) {
            if (rule instanceof HunspellRulePFX pfx) {
                combineablePrefixes += pfx.isCombineable() ? pfx.subRulesCount() : 0;
            }
            if (rule instanceof HunspellRuleSFX sfx) {
                combineableSuffixes += sfx.isCombineable() ? sfx.subRulesCount() : 0;
            }
        }

        // With no combineable prefixes or no combineable suffixes the number is 0.
        mCombinationNumber = combineablePrefixes * combineableSuffixes;
    }

    public void onDicLoaded() {
        for (Runnable runnable : mOnDicLoaded) {
            try {
                runnable.run();
            } catch (Exception e) {
                String message = (e instanceof HunspellParseException
                        ? e.getMessage()
                        : e.toString());
                LogManager.log("Parse exception - " + message);
            }
        }
        // After this, getRule and addRule would throw NullPointerException.
        mRules = null;
    }

    public void addOnAffLoaded(Runnable listener) {
        mOnAffLoaded.add(listener);
    }

    public void addOnDicLoaded(Runnable listener) {
        mOnDicLoaded.add(listener);
    }

    public Settings getSettings() {
        return mSettings;
    }

    public Integer getCombinationNumber() {
        return mCombinationNumber;
    }

    public void reportUnknownRule(String ruleCode) {
        // make sure each unknown rule is reported only one time
        if (mReportedUnknownRules.add(ruleCode)) {
            LogManager.log("Unknown rule: " + ruleCode);
        }
    }
}
