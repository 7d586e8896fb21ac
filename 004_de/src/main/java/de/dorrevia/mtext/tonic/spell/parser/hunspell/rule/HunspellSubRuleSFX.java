/*
 * Suffix sub-rule: patterns are anchored at the word end with "$", and the affix is appended.
 * Unless COMPOUNDPERMITFLAG is present, a suffixed word keeps only its compound-end marker, and
 * COMPOUNDFORBIDFLAG removes all three compound position markers. The forbid check runs second, so
 * it wins when both flags are present.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell.rule;

import de.dorrevia.mtext.tonic.spell.Pattern;
import de.dorrevia.mtext.tonic.spell.PatternFactory;

import java.util.Set;

public class HunspellSubRuleSFX extends HunspellSubRule {

    public HunspellSubRuleSFX(String match, String affix, String remove, String continuationRules) {
        super(createMatchPattern(match), affix, createRemovePattern(remove), continuationRules);
    }

    private static Pattern createMatchPattern(String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            return null;
        }
        // E.g. condition "[^aeiou]y" becomes "[^aeiou]y$", which matches "happy" but not "play".
        return PatternFactory.compile(pattern + "$");
    }

    private static Pattern createRemovePattern(String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            return null;
        }
        return PatternFactory.compile(pattern + "$");
    }

    @Override
    protected String concat(String word, String affix) {
        // E.g. "happ" plus "ier" gives "happier".
        return word + affix;
    }

    @Override
    protected void markers(Set<HunspellMarker> markers) {
        // unless compounding is permitted, a suffixed word may only end a compound
        if (!markers.contains(HunspellMarker.COMPOUNDPERMITFLAG)) {
            markers.remove(HunspellMarker.COMPOUNDBEGIN);
            markers.remove(HunspellMarker.COMPOUNDMIDDLE);
        }
        if (markers.contains(HunspellMarker.COMPOUNDFORBIDFLAG)) {
            markers.remove(HunspellMarker.COMPOUNDBEGIN);
            markers.remove(HunspellMarker.COMPOUNDMIDDLE);
            markers.remove(HunspellMarker.COMPOUNDEND);
        }
    }
}
