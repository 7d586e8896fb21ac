package de.dorrevia.mtext.tonic.spell.parser.hunspell.rule;

import java.util.EnumSet;
import java.util.Set;

/**
 * Class to represent a Hunspell entry. It keeps track whether the represented
 * word can be emitted on its own or whether this functionality is forbidden (depending
 * on the associated <code>NEEDAFFIX</code> flag). It also keeps track on how
 * many affixes have been successfully applied (for dealing with conditional
 * affixation rules).
 */
public class HunspellWord {

    private final String mString;
    /**
     * Tri-state: null means undecided. A NEEDAFFIX marker sets false only while this is still
     * null, so an earlier setStandalone() call wins over NEEDAFFIX.
     */
    private Boolean mStandalone = null;
    private Set<HunspellMarker> mMarkers = EnumSet.noneOf(HunspellMarker.class);
    private int mAffixes = 0;

    public HunspellWord(String string) {
        mString = string;
    }

    public String getString() {
        return mString;
    }

    public boolean isStandalone() {
        if (mStandalone != null && !mStandalone) { // An unset flag counts as standalone
            return false;
        } else {
            return true;
        }
    }

    public void setStandalone() {
        mStandalone = true;
    }

    public Set<HunspellMarker> getMarkers() {
        return mMarkers;
    }

    public void setMarkers(Set<HunspellMarker> markers) {
        // The markers are copied so later changes to the caller's set do not affect this word. A
        // null or empty set becomes a fresh EnumSet because EnumSet.copyOf rejects an empty
        // collection that is not itself an EnumSet.
        mMarkers = markers != null && !markers.isEmpty() ? EnumSet.copyOf(markers) : EnumSet.noneOf(HunspellMarker.class);
        if (mMarkers.contains(HunspellMarker.NEEDAFFIX) && mStandalone == null) {
            mStandalone = false;
        }
    }

    public void addMarkers(Set<HunspellMarker> markers) {
        if (markers != null) {
            mMarkers.addAll(markers);
            if (markers.contains(HunspellMarker.NEEDAFFIX) && mStandalone == null) {
                mStandalone = false;
            }
        }
    }

    public int getAffixCount() {
        return mAffixes;
    }

    public void incrementAffixCount() {
        ++mAffixes;
    }

    public HunspellWord derive(String string) {
        HunspellWord word = new HunspellWord(string);
        // The standalone state is copied before setMarkers, so a decided value is kept rather than
        // re-derived from NEEDAFFIX.
        word.mStandalone = mStandalone;
        word.mAffixes = mAffixes;
        word.setMarkers(mMarkers);
        return word;
    }
}
