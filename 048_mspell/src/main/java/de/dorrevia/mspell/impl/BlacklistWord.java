package de.dorrevia.mspell.impl;

import de.dorrevia.mspell.MSpellBlacklistWord;

import java.text.MessageFormat;

/**
 * This class represent one word of a text.
 */
class BlacklistWord implements MSpellBlacklistWord {
    private final String word;
    private final int index;

    /**
     * Constructor.
     *
     * @param word  the word.
     * @param index the index in source text.
     */
    BlacklistWord(String word, int index) {
        this.word = word;
        // This is the position in the source text as supplied, and getSourceIndex returns it
        // unchanged.
        this.index = index;
    }

    @Override
    public String getWord() {
        return word;
    }

    @Override
    public int getSourceIndex() {
        return index;
    }

    @Override
    public String toString() {
        return MessageFormat.format("{0} ({1})", word, index);
    }
}
