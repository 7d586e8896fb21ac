package de.dorrevia.mspell.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class represents a blacklist entry.
 */
public abstract class BlacklistEntry implements Comparable<BlacklistEntry> {
    private static final AtomicInteger ID_GEN = new AtomicInteger();

    private static final List<String> EMPTY_LIST = Collections.emptyList();

    /**
     * Ids come from a shared atomic counter, so every entry gets a distinct id, even across
     * threads. equals, hashCode and compareTo use only this id. Two entries with identical words
     * therefore stay distinct keys, ordered by creation.
     */
    private final int id = ID_GEN.incrementAndGet();
    private final List<String> suggestions;

    /**
     * Constructor.
     */
    protected BlacklistEntry(List<String> suggestions) {
        // The list is copied, so later changes to the caller's list do not affect this entry. A
        // null list becomes a shared immutable empty list.
        this.suggestions = suggestions == null ? EMPTY_LIST : Collections.unmodifiableList(new ArrayList<>(suggestions));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BlacklistEntry)) {
            return false;
        }
        BlacklistEntry be = (BlacklistEntry) obj;
        return id == be.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public int compareTo(BlacklistEntry obj) {
        if (this == obj) {
            return 0;
        }
        if (id == obj.id) {
            return 0;
        }
        return id < obj.id ? -1 : 1;
    }

    /**
     * Get the number of words of this blacklist entry.
     *
     * @return the number of words of this entry.
     */
    abstract int getNumberOfWords();

    /**
     * Get the word with given number of this blacklist entry.
     *
     * @return the word with given number. 'null' if blacklist entry contain less words than given number (i.e. if
     * maxIndex >= getNumberOfWords()!
     */
    abstract String getWord(int maxIndex);

    /**
     * Get the list of suggestions.
     *
     * @return the suggestions.
     */
    List<String> getSuggestions() {
        return suggestions;
    }

    /**
     * Get ID of this blacklist entry.
     *
     * @return the ID; unique number of the blacklist entry.
     */
    int getId() {
        return id;
    }
}
