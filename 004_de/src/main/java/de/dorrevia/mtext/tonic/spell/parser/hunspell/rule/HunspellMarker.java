/*
 * Enumerates the flag-type markers of the affix format and maps each to the spell checker's
 * Marker. NEEDAFFIX, COMPOUNDPERMITFLAG and COMPOUNDFORBIDFLAG map to null because they only steer
 * parsing. convert turns a parsed set into the set that is stored.
 */
package de.dorrevia.mtext.tonic.spell.parser.hunspell.rule;

import de.dorrevia.mtext.tonic.spell.Marker;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public enum HunspellMarker {

    NEEDAFFIX(null),

    KEEPCASE(Marker.KEEP_CASE),

    NOSUGGEST(Marker.NO_SUGGEST),

    COMPOUNDBEGIN(Marker.COMPOUND_BEGIN),

    COMPOUNDMIDDLE(Marker.COMPOUND_MIDDLE),

    COMPOUNDEND(Marker.COMPOUND_END),

    ONLYINCOMPOUND(Marker.ONLY_IN_COMPOUND),

    COMPOUNDPERMITFLAG(null),

    COMPOUNDFORBIDFLAG(null),

    FORBIDDENWORD(Marker.FORBIDDEN);

    private final Marker mMarker;

    HunspellMarker(Marker marker) {
        mMarker = marker;
    }

    public Marker getMarker() {
        return mMarker;
    }

    /**
     * Null or empty input gives an empty set; otherwise unmapped markers are dropped, e.g.
     * {NEEDAFFIX, KEEPCASE} becomes {KEEP_CASE}.
     */
    public static Set<Marker> convert(Set<HunspellMarker> hunspellMarkers) {
        if (hunspellMarkers == null || hunspellMarkers.isEmpty()) {
            return Collections.emptySet();
        }
        EnumSet<Marker> markers = EnumSet.noneOf(Marker.class);
        for (HunspellMarker hunspellMarker : hunspellMarkers) {
            Marker marker = hunspellMarker.getMarker();
            if (marker != null) {
                markers.add(marker);
            }
        }
        return markers;
    }
}
