package de.dorrevia.mtext.tonic.spell.storage;

import de.dorrevia.mtext.tonic.spell.Marker;

import java.util.Set;

/**
 * Accepts results of nearest/fuzzy search requests.
 *
 * @see Storage#nearest(String, int, boolean, EditDistanceConsumer)
 */
public interface EditDistanceConsumer {
    /**
     * editDelta is the edit distance to the searched word; zero means an exact stored match.
     */
    void accept(String word, Set<Marker> markers, int editDelta);
}
