/*
 * Rule that only carries markers. HunspellAppliedRules moves them into the entry's marker set and
 * leaves the rule out of the applied list, so apply does nothing.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell.rule;

import java.util.Collection;
import java.util.function.Consumer;

public class HunspellRuleMarker implements HunspellRule {

    private final String mCode;
    private final HunspellMarker[] mMarkers;

    public HunspellRuleMarker(String code, HunspellMarker... markers) {
        mCode = code;
        mMarkers = markers;
    }

    /**
     * Returns the array given to the constructor; HunspellAppliedRules copies its entries into its
     * own set.
     */
    public HunspellMarker[] getMarkers() {
        return mMarkers;
    }

    @Override
    public String getCode() {
        return mCode;
    }

    @Override
    public void apply(HunspellWord word, Collection<HunspellRule> rules, HunspellRuleSet ruleSet,
            boolean allowCombining, Consumer<HunspellWord> consumer) {
        // marker rule - no action
    }
}
