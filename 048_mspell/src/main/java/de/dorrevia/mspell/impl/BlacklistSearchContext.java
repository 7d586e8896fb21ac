package de.dorrevia.mspell.impl;

import de.dorrevia.mspell.MSpellBlacklistWord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class represents one search context in the blacklist search tree.
 */
public final class BlacklistSearchContext {
    private final List<MSpellBlacklistWord> words = new LinkedList<>();
    private final List<BlacklistSearchTreeNode> searchTreeNodes = new ArrayList<>();
    /**
     * Highest word index among the current tree nodes, or -1 when only the root is present. words
     * keeps only the latest maxIndex + 1 words.
     */
    private int maxIndex;

    /**
     * Constructor.
     *
     * @param searchRoot the search root of the tree.
     */
    BlacklistSearchContext(BlacklistSearchTreeNode searchRoot) {
        searchTreeNodes.add(searchRoot);
        maxIndex = -1;
    }

    /**
     * Add a word to this search context.
     *
     * @param word the word to add.
     */
    void addWord(MSpellBlacklistWord word) {
        words.add(word);
    }

    /**
     * Get all search tree nodes for current search context.
     *
     * @return all search tree nodes for current search context.
     */
    Iterator<BlacklistSearchTreeNode> getSearchTreeNodes() {
        List<BlacklistSearchTreeNode> copy;
        // The list is copied under the lock, so callers iterate a snapshot while
        // setSearchTreeNodes may replace the list.
        synchronized (searchTreeNodes) {
            copy = new ArrayList<>(searchTreeNodes);
        }
        return Collections.unmodifiableList(copy).iterator();
    }

    /**
     * Resets the search context to start a new search.
     */
    void reset() {
        synchronized (searchTreeNodes) {
            words.clear();
            if (searchTreeNodes.size() > 1) {
                // keep only root
                BlacklistSearchTreeNode root = searchTreeNodes.get(0);
                searchTreeNodes.clear();
                searchTreeNodes.add(root);
            }
            maxIndex = -1;
        }
    }

    /**
     * Return all words of this search context.
     *
     * @param numberOfWords the number of words to return.
     * @return all words of this search context.
     */
    List<MSpellBlacklistWord> getWords(int numberOfWords) {
        if (numberOfWords > words.size()) {
            throw new AssertionError();
        }
        // Takes the last numberOfWords words. The copy keeps the result stable when
        // setSearchTreeNodes later drops words from the front.
        List<MSpellBlacklistWord> result = words.subList(words.size() - numberOfWords, words.size());
        return Collections.unmodifiableList(new ArrayList<>(result));
    }

    /**
     * Return the phrase consisting of up to numberOfWords words of this search context.
     *
     * @param numberOfWords the maximum number of words to check.
     * @return the phrase consisting of up to numberOfWords words of this search context.
     */
    String getPhrase(int numberOfWords) {
        if (numberOfWords > words.size()) {
            throw new AssertionError();
        }
        // Example: with words [a, b, c] and numberOfWords 2, the phrase is "b c".
        int startIndex = words.size() - numberOfWords;
        StringBuilder result = new StringBuilder();
        for (int i = startIndex; i < words.size(); i++) {
            if (result.length() > 0) {
                result.append(' ');
            }
            result.append(words.get(i).getWord());
        }
        return result.toString();
    }

    /**
     * Replace the nodes of the blacklist search tree of this search context and drop the words no longer needed.
     *
     * @param newList the list of new blacklist search tree nodes.
     */
    void setSearchTreeNodes(List<BlacklistSearchTreeNode> newList) {
        synchronized (searchTreeNodes) {
            // With an empty newList, maxIndex stays MIN_VALUE. expectedSize is then held at zero,
            // and every word is removed.
            maxIndex = Integer.MIN_VALUE;
            searchTreeNodes.clear();
            searchTreeNodes.addAll(newList);
            for (BlacklistSearchTreeNode node : newList) {
                maxIndex = Math.max(maxIndex, node.getIndex());
            }
        }
        int expectedSize = Math.max(0, maxIndex + 1);
        // Drops the oldest words from the front. Example: with a highest node index of 2, only the
        // latest 3 words are kept.
        while (words.size() > expectedSize) {
            words.remove(0);
        }
    }
}
