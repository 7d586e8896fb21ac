/*
 * Holds a found word and its markers. NOT_FOUND is one shared instance with both fields null, and
 * callers compare against it by identity, as DummyStorage.contains does.
 */
package de.dorrevia.mtext.tonic.spell.storage;

import de.dorrevia.mtext.tonic.spell.Marker;

import java.util.Collections;
import java.util.Set;

/**
 * Represents the result of a find operation.
 */
public class FindResult {
    public static final FindResult NOT_FOUND = new FindResult(null, null);

    public static FindResult of(String word, Set<Marker> markers) {
        return new FindResult(word, markers);
    }

    private final String mWord;
    private final Set<Marker> mMarkers;

    private FindResult(String word, Set<Marker> markers) {
        mWord = word;
        mMarkers = markers;
    }

    public Set<Marker> getMarkers() {
        // Null markers read as an empty set, and the returned view cannot be changed by callers.
        return mMarkers == null ? Collections.emptySet() : Collections.unmodifiableSet(mMarkers);
    }

    public String getWord() {
        return mWord;
    }
}
