package de.dorrevia.mspell.impl;

import de.dorrevia.mspell.MSpellBlacklistResult;
import de.dorrevia.mspell.MSpellBlacklistStatus;
import de.dorrevia.mspell.MSpellBlacklistWord;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;

/**
 * This class represents a result for a blacklist check of given word(s).
 */
public final class BlacklistResult implements MSpellBlacklistResult {
    private static final List<String> EMPTY_LIST = Collections.emptyList();

    private final MSpellBlacklistStatus status;
    private final List<MSpellBlacklistWord> words;
    private final List<String> suggestions;

    /**
     * Constructor.
     *
     * @param status the status for this result.
     * @param words  the words of this result.
     */
    BlacklistResult(MSpellBlacklistStatus status, List<MSpellBlacklistWord> words, List<String> suggestions) {
        this.status = status;
        // The words list is stored as given, so the caller must not modify it afterwards.
        this.words = words;
        // A null list is replaced by a shared immutable empty list, so getSuggestions never
        // returns null.
        this.suggestions = suggestions == null ? EMPTY_LIST : suggestions;
    }

    @Override
    public MSpellBlacklistStatus getStatus() {
        return status;
    }

    @Override
    public List<MSpellBlacklistWord> getWords() {
        return words;
    }

    @Override
    public List<String> getSuggestions() {
        return suggestions;
    }

    @Override
    public String toString() {
        return MessageFormat.format("({0}, {1}, {2})", status, words, suggestions);
    }
}
