/*
 * Shared prefix and suffix logic. apply runs each sub-rule whose condition matches and passes
 * standalone results to the consumer. When combining is allowed, each result is fed once more
 * through those rules of the entry that canBeCombinedWith accepts. Nesting is bounded by the
 * three-affix limit and by combine passing false for allowCombining.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell.rule;

import java.util.Collection;
import java.util.function.Consumer;

public abstract class HunspellRuleAffix implements HunspellRule {

    private final String mCode;
    private final boolean mCombineable;

    private final HunspellSubRule[] mSubRules;

    HunspellRuleAffix(String code, boolean combineable, HunspellSubRule[] subRules) {
        mCode = code;
        mCombineable = combineable;
        mSubRules = subRules;
    }

    boolean isCombineable() {
        return mCombineable;
    }

    int subRulesCount() {
        return mSubRules.length;
    }

    @Override
    public String getCode() {
        return mCode;
    }

    @Override
    public void apply(HunspellWord word, Collection<HunspellRule> rules, HunspellRuleSet ruleSet,
            boolean allowCombining, Consumer<HunspellWord> consumer) {
        // A word that already carries three affixes gets none more.
        if (word.getAffixCount() >= 3) {
            return;
        }

        for (HunspellSubRule subRule : mSubRules) {
            if (subRule.matches(word.getString())) {
                for (HunspellWord newWord : subRule.generate(word, ruleSet)) {
                    if (newWord.isStandalone()) {
                        consumer.accept(newWord);
                    }
                    // Combining needs both the caller's permission and this rule's flag, and the
                    // derived word must have fewer than three affixes; e.g. after one prefix the
                    // count is 1, so a suffix may still follow.
                    if (allowCombining && mCombineable && newWord.getAffixCount() < 3) {
                        combine(newWord, rules, ruleSet, consumer);
                    }
                }
            }
        }
    }

    private void combine(HunspellWord word, Collection<HunspellRule> rules,
            HunspellRuleSet ruleSet, Consumer<HunspellWord> out) {
        for (HunspellRule rule : rules) {
            if (canBeCombinedWith(rule)) {
                // Passing false stops a further round of combining, so each call adds at most one
                // extra rule layer.
                rule.apply(word, rules, ruleSet, false, out);
            }
        }
    }

    /**
     * Decides which rule may follow this one during combining.
     */
    abstract boolean canBeCombinedWith(HunspellRule rule);
}
