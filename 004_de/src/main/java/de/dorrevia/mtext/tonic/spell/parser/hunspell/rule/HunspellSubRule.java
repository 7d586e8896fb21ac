/*
 * One condition, strip and affix line of an affix rule. matches tests the condition pattern;
 * generate builds the derived word and then runs the continuation rules named on that line over
 * it. Continuation codes are resolved on the first generate call against the rule set passed then,
 * after which the code string is cleared so resolution happens once. Subclasses supply how the
 * affix is attached and how compound markers are pruned.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell.rule;

import de.dorrevia.mtext.tonic.spell.Pattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public abstract class HunspellSubRule {

    private final Pattern mMatch;
    private final String mAffix;
    private final Pattern mRemove;

    private String mContinuationRuleCodes;
    private HunspellAppliedRules mContinuationRules;

    HunspellSubRule(Pattern match, String affix, Pattern remove, String continuationRules) {
        mMatch = match;
        mAffix = affix;
        mRemove = remove;
        mContinuationRuleCodes = continuationRules;
    }

    /**
     * The first call must come while the rule set still holds its rule map, since resolving
     * non-empty codes looks each one up.
     */
    private void initContinuationRules(HunspellRuleSet ruleSet) {
        if (mContinuationRules == null) {
            mContinuationRules = HunspellAppliedRules.of(mContinuationRuleCodes, ruleSet);
            mContinuationRuleCodes = null;
        }
    }

    Iterable<HunspellWord> generate(HunspellWord word, HunspellRuleSet ruleSet) {
        initContinuationRules(ruleSet);

        HunspellWord newWord = applyRule(word);
        // Without continuation rules only the directly derived word is returned.
        if (mContinuationRules.getRules().isEmpty()) {
            return Collections.singleton(newWord);
        }

        List<HunspellWord> out = new ArrayList<>();
        out.add(newWord);

        // apply the continuation rules to the derived word
        for (HunspellRule continuousRule : mContinuationRules.getRules()) {
            // Continuations get an empty rule list and false for combining, so they cannot combine
            // further; their outputs are appended after the derived word.
            List<HunspellRule> rules = Collections.emptyList();
            continuousRule.apply(newWord, rules, ruleSet, false, out::add);
        }

        return out;
    }

    private HunspellWord applyRule(HunspellWord word) {
        // The strip pattern removes only its first match, anchored by the subclass; e.g. strip "y"
        // on "happy" gives "happ", and suffix "ier" then gives "happier".
        String newString = (mRemove != null ? mRemove.replaceFirst(word.getString(), "") : word
                .getString());
        newString = concat(newString, mAffix);

        HunspellWord newWord = word.derive(newString);
        // Continuation markers are added before pruning, so pruning applies to them too.
        newWord.addMarkers(mContinuationRules.getMarkers());
        markers(newWord.getMarkers());

        // With NEEDAFFIX the derived word stays non-standalone: it is not stored itself, but its
        // continuations still run.
        if (!mContinuationRules.getMarkers().contains(HunspellMarker.NEEDAFFIX)) {
            newWord.setStandalone();
        }
        // HunspellRuleAffix stops applying affixes once this count reaches three.
        newWord.incrementAffixCount();

        return newWord;
    }

    protected abstract String concat(String word, String affix);

    protected abstract void markers(Set<HunspellMarker> markers);

    boolean matches(String word) {
        // Without a condition every word matches; the subclass anchors the pattern so findFirst
        // only matches at one end.
        if (mMatch != null && !mMatch.findFirst(word)) {
            return false;
        }
        return true;
    }
}
