/*
 * Holds one node of a tree that matches multi-word blacklist entries one word at a time. A node at
 * index i keeps one child per entry, and that child stands for the entry's word at i+1.
 * wordToEntry maps each such next word to the entries that continue with it. A search first calls
 * getBlacklistEntries with a text word, then getChild for each entry found, and moves on to those
 * child nodes.
 */
package de.dorrevia.mspell.impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class represents a node of the blacklist search tree.
 */
public class BlacklistSearchTreeNode {

    private final int index;
    private final String word;
    private final Map<BlacklistEntry, BlacklistSearchTreeNode> children;
    private final Map<String, Set<BlacklistEntry>> wordToEntry;

    /**
     * Constructor.
     *
     * @param index the index of the word represented by this search tree. 0 is the first word of the blacklist entry.
     * @param word  the word represented by this search tree.
     */
    BlacklistSearchTreeNode(int index, String word) {
        this.index = index;
        this.word = word;
        children = new HashMap<>();
        // Case-insensitive keys, so "Foo" and "foo" find the same entry set and share a single
        // key.
        wordToEntry = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    boolean isRoot() {
        // With index -1, addChild asks each entry for its word 0, so the root's children hold
        // first words.
        return index < 0;
    }

    int getIndex() {
        return index;
    }

    Set<BlacklistEntry> getBlacklistEntries(String word) {
        return wordToEntry.get(word);
    }

    BlacklistSearchTreeNode getChild(BlacklistEntry entry) {
        return children.get(entry);
    }

    boolean hasChildren() {
        return !children.isEmpty();
    }

    BlacklistSearchTreeNode addChild(BlacklistEntry be) {
        // Null means the entry has no word after this node; for example, a two-word entry at index
        // 1 asks for word 2.
        String childWord = be.getWord(index + 1);
        if (childWord != null) {
            BlacklistSearchTreeNode child = new BlacklistSearchTreeNode(index + 1, childWord);
            // Keys use the entry's id-based equals, so adding the same entry again replaces its
            // child while its set membership stays single.
            children.put(be, child);

            Set<BlacklistEntry> be2 = wordToEntry.get(childWord);
            if (be2 == null) {
                be2 = new HashSet<>();
                wordToEntry.put(childWord, be2);
            }
            be2.add(be);

            return child;
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        // The root prints no word line; each level below it is indented by two spaces.
        if (index >= 0) {
            for (int i = 0; i < index; i++) {
                result.append("  ");
            }
            result.append(word).append('\n');

            for (int i = 0; i < index; i++) {
                result.append("  ");
            }
        }
        result.append("Children:\n");
        for (Map.Entry<BlacklistEntry, BlacklistSearchTreeNode> mapEntry : children.entrySet()) {
            for (int i = 0; i < index + 1; i++) {
                result.append("  ");
            }
            result.append("BLE: ").append(mapEntry.getKey().getId()).append('\n');
            result.append(mapEntry.getValue());
        }
        return result.toString();
    }
}
