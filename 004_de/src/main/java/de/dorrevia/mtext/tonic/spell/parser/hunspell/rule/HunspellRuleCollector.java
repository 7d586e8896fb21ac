/*
 * Rule that generates no words and only records the string of each word it is applied to. Because
 * a set is used, duplicates collapse, and getWords exposes the live set.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell.rule;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public class HunspellRuleCollector implements HunspellRule {
    private final String mCode;
    private final Set<String> mWords = new HashSet<>();

    public HunspellRuleCollector(String code) {
        mCode = code;
    }

    @Override
    public String getCode() {
        return mCode;
    }

    @Override
    public void apply(HunspellWord word, Collection<HunspellRule> rules, HunspellRuleSet ruleSet,
            boolean allowCombining, Consumer<HunspellWord> consumer) {
        // Only the string is kept; the word's markers and affix count are discarded.
        mWords.add(word.getString());
    }

    public Set<String> getWords() {
        return mWords;
    }
}
