/*
 * Prefix sub-rule: condition and strip patterns are anchored at the word start with "^", and the
 * affix goes in front. Unless COMPOUNDPERMITFLAG is present, a prefixed word loses its
 * compound-middle and compound-end markers. A null or empty pattern string means no condition or
 * nothing stripped.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell.rule;

import de.dorrevia.mtext.tonic.spell.Pattern;
import de.dorrevia.mtext.tonic.spell.PatternFactory;

import java.util.Set;

public class HunspellSubRulePFX extends HunspellSubRule {
    public HunspellSubRulePFX(String match, String affix, String remove, String continuationRules) {
        super(createMatchPattern(match), affix, createRemovePattern(remove), continuationRules);
    }

    private static Pattern createMatchPattern(String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            return null;
        }
        // E.g. condition "[^a]" becomes "^[^a]", which matches "do" but not "ado".
        return PatternFactory.compile("^" + pattern);
    }

    private static Pattern createRemovePattern(String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            return null;
        }
        return PatternFactory.compile("^" + pattern);
    }

    @Override
    protected String concat(String word, String affix) {
        // E.g. affix "un" on "do" gives "undo".
        return affix + word;
    }

    @Override
    protected void markers(Set<HunspellMarker> markers) {
        // unless compounding is permitted, a prefixed word may only begin a compound
        if (!markers.contains(HunspellMarker.COMPOUNDPERMITFLAG)) {
            markers.remove(HunspellMarker.COMPOUNDMIDDLE);
            markers.remove(HunspellMarker.COMPOUNDEND);
        }
    }
}
