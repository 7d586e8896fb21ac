package de.dorrevia.mspell.impl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class represents a blacklist entry for a phrase of words.
 */
public class BlacklistPhraseEntry extends BlacklistEntry {
    private final List<String> phraseWords;

    /**
     * Constructor.
     *
     * @param phraseWords the words of this entry. Must not be 'null'.
     */
    protected BlacklistPhraseEntry(List<String> phraseWords, List<String> suggestions) {
        super(suggestions);
        // The list is copied so the entry cannot change afterwards. A null list fails here with a
        // NullPointerException.
        this.phraseWords = Collections.unmodifiableList(new ArrayList<>(phraseWords));
    }

    @Override
    public String toString() {
        return MessageFormat.format("{0}: {1} {2} {3}", getId(), getClass().getName(), phraseWords, getSuggestions());
    }

    @Override
    String getWord(int index) {
        // Past the last word this returns null instead of throwing.
        // BlacklistSearchTreeNode.addChild uses that null to stop extending the tree.
        if (index >= phraseWords.size()) {
            return null;
        }
        return phraseWords.get(index);
    }

    @Override
    int getNumberOfWords() {
        return phraseWords.size();
    }
}
