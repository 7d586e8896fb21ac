/*
 * Resolves a rule-code string from a dictionary entry or continuation into the rules it names.
 * Marker rules are not kept as rules: their markers are pooled into one set, while every other
 * known rule goes into the rule list in code order. Null or empty codes return one shared empty
 * instance.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

public class HunspellAppliedRules {

    private static final HunspellAppliedRules EMPTY = new HunspellAppliedRules(Collections.emptyList(),
            Collections.emptySet());

    private final Collection<HunspellRule> mRules;
    private final Set<HunspellMarker> mMarkers;

    public static HunspellAppliedRules of(String ruleCodes, HunspellRuleSet ruleSet) {
        if (ruleCodes == null || ruleCodes.isEmpty()) {
            return EMPTY;
        }

        // When aliases exist, the codes are a 1-based alias number, e.g. "3" selects the third
        // alias added; a non-numeric string throws NumberFormatException.
        if (ruleSet.hasAliases()) {
            int id = Integer.parseInt(ruleCodes);
            ruleCodes = ruleSet.getAlias(id);
        }
        // The flag format decides how the code string is cut into single codes.
        return HunspellAppliedRules.of(ruleSet.getFlag().splitRuleCodes(ruleCodes), ruleSet);
    }

    private static HunspellAppliedRules of(String[] ruleCodes, HunspellRuleSet ruleSet) {
        Set<HunspellMarker> markers = EnumSet.noneOf(HunspellMarker.class);
        List<HunspellRule> filteredRules = new ArrayList<>();
        for (String ruleCode : ruleCodes) {
            HunspellRule rule = ruleSet.getRule(ruleCode);
            // Unknown codes are logged once by the rule set and dropped, so the entry is still
            // processed.
            if (rule == null) {
                ruleSet.reportUnknownRule(ruleCode);
            } else if (rule instanceof HunspellRuleMarker) {
                // Marker rules only contribute flags and never generate words, so they stay out of
                // the rule list.
                markers.addAll(Arrays.asList(((HunspellRuleMarker) rule).getMarkers()));
            } else {
                filteredRules.add(rule);
            }
        }
        return new HunspellAppliedRules(filteredRules, markers);
    }

    private HunspellAppliedRules(Collection<HunspellRule> rules, Set<HunspellMarker> markers) {
        mRules = rules;
        mMarkers = markers;
    }

    public Set<HunspellMarker> getMarkers() {
        return mMarkers;
    }

    public Collection<HunspellRule> getRules() {
        return mRules;
    }
}
