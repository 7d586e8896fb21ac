/*
 * Exposes the byte-array trie to the generic trie API, using each node's integer offset as its
 * handle, 0 as the root and -1 as the break value. Node data comes from the shared controller;
 * looking up a child by character is a binary search over the node's child list.
 */
package de.dorrevia.mtext.tonic.spell.storage.trie.binary;

import de.dorrevia.mtext.tonic.spell.Marker;
import de.dorrevia.mtext.tonic.spell.storage.trie.AbstractTrieApi;

import java.util.Set;

/**
 * API to ByteArray Trie.
 */
class ByteArrayTrieApi implements AbstractTrieApi<Integer> {

    private final ByteArrayTrieController mController;

    ByteArrayTrieApi(ByteArrayTrieController controller) {
        this.mController = controller;
    }

    // Common API

    @Override
    public Integer getRoot() {
        return 0;
    }

    @Override
    public Integer getBreak() {
        return -1;
    }

    @Override
    public char getValue(Integer node) {
        return mController.getValue(node);
    }

    @Override
    public int getChildrenCount(Integer node) {
        return mController.getChildrenCount(node);
    }

    @Override
    public Integer getChild(Integer node, int i) {
        return mController.getChild(node, i);
    }

    @Override
    public Integer findChild(Integer node, char ch) {
        int count = getChildrenCount(node);
        // A node with no children has nothing to search, so null is returned at once.
        if (count == 0) {
            return null;
        }
        int child = binarySearch(node, count, ch);
        return child >= 0 ? child : null;
    }

    /**
     * Requires children ordered by ascending char; e.g. for children a, c, e, searching for c
     * probes index 1 and returns that child on the first step.
     */
    private int binarySearch(Integer node, int count, char c) {
        int lo = 0;
        int hi = count - 1;
        while (lo <= hi) {
            // The unsigned shift keeps the midpoint non-negative even if lo + hi overflows.
            int mid = (lo + hi) >>> 1;
            int child = getChild(node, mid);
            char value = getValue(child);
            int cmp = Character.compare(value, c);
            if (cmp < 0) {
                lo = mid + 1;
                continue;
            }
            if (cmp > 0) {
                hi = mid - 1;
                continue;
            }
            return child;
        }
        return -1;
    }

    @Override
    public boolean isEndOfWord(Integer node) {
        return mController.isEndOfWord(node);
    }

    @Override
    public Set<Marker> getMarkers(Integer node) {
        return mController.getMarkers(node);
    }
}
