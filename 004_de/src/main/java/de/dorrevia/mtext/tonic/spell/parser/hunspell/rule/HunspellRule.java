/*
 * Contract for entry rules: getCode is the lookup key in the rule set, and apply may hand derived
 * words to the consumer.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell.rule;

import java.util.Collection;
import java.util.function.Consumer;

public interface HunspellRule {
    String getCode();

    void apply(HunspellWord word, Collection<HunspellRule> rules, HunspellRuleSet ruleSet,
            boolean allowCombining, Consumer<HunspellWord> consumer);
}
