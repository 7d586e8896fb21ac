package de.dorrevia.mtext.tonic.spell.storage.trie;

import de.dorrevia.mtext.tonic.spell.Marker;

import java.util.Set;

/**
 * Read access to the nodes of a Trie, whatever form its nodes take (objects or positions in a
 * byte array). The children of a node are in ascending character order.
 *
 * @param <N> the type of the node handles
 */
public interface AbstractTrieApi<N> {

    /**
     * @return the root node; its own value is never part of a word
     */
    N getRoot();

    /**
     * @return the 'break' node, which is no node of the Trie
     */
    N getBreak();

    char getValue(N node);

    int getChildrenCount(N node);

    /**
     * @param i index below {@link #getChildrenCount(Object)}
     */
    N getChild(N node, int i);

    /**
     * @return the child that holds the character, or {@code null}
     */
    N findChild(N node, char c);

    boolean isEndOfWord(N node);

    /**
     * @return the markers of the node, or {@code null} when it has none
     */
    Set<Marker> getMarkers(N node);
}
