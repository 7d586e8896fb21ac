package de.dorrevia.mspell.impl;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Holds the data for a single suggestion entry. It consists of the word that could be wrong
 * and all suggestions to replace the wrong word by something else.
 */
public final class SuggestionEntry {

    /** The wrong word(s). If it contains several word separate them by space characters. */
    private final String wrongWord;

    /** Can the wrong word be added to the dictionary ? */
    private final boolean additional;

    /**
     * Contains the words and phrases suggested as replacement. If a phrase consists of several
     * words, it is separated by space characters.
     */
    private final Set<String> suggestedWords;

    /**
     * Constructs a new instance with the given values.
     * @param wrongWord The wrong word(s). If it contains several word separate them by space
     * characters. Must not be null.
     * @param additional Can the wrong word be added to the dictionary ?
     */
    public SuggestionEntry(final String wrongWord, final boolean additional) {
        this.wrongWord = wrongWord;
        this.additional = additional;
        // LinkedHashSet keeps suggestions in insertion order and drops duplicates. Null is
        // accepted as an element.
        this.suggestedWords = new LinkedHashSet<String>();
    }

    /**
     * Returns the possibly wrong word(s). If it contains several word they are separated by a
     * space characters.
     * @return The wrong word.
     */
    public String getWrongWord() {
        return this.wrongWord;
    }

    /**
     * Can the wrong word be added to the dictionary ?
     * @return True, if a wrong word can be added to the dictionary.
     */
    public boolean isAdditional() {
        return this.additional;
    }

    /**
     * Returns the words and phrases suggested as replacement. Phrases consist of several words
     * separated by space characters.
     * @return The set of the spellchecker suggestions in the order they were added. Will never
     * be null. Will allways be an unmodifiable set.
     */
    public Set<String> getSuggestedWords() {
        // Read-only view: later addSuggestedWord calls show through it.
        return Collections.unmodifiableSet(this.suggestedWords);
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(this.wrongWord);
        // Format example: "teh: false, [the, tea]".
        result.append(": ").append(this.additional).append(", ").append(this.suggestedWords);
        return result.toString();
    }

    /**
     * Adds the given word or phrase to the suggested words. If it consists of several words
     * separate them by space characters.
     * @param suggestedWord A suggested word or phrase. May be null or empty.
     */
    public void addSuggestedWord(final String suggestedWord) {
        // Adding an existing suggestion again changes neither the content nor the order.
        this.suggestedWords.add(suggestedWord);
    }
}
