/*
 * A storage that keeps no words and reports every lookup as found. Adding only counts calls, and
 * case-insensitive and mapping checks return true. Find echoes the queried word with no markers,
 * while fuzzy search and iteration yield nothing.
 */
package de.dorrevia.mtext.tonic.spell.storage;

import de.dorrevia.mtext.tonic.spell.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

/**
 * Storage implementation which does <b>not</b> store anything. This class can be used if only false
 * positive errors should be suppressed in any case.
 */
public class DummyStorage implements Storage {
    /**
     * Counts add calls, duplicates included, because no words are kept; size reports this count.
     */
    private int mSize = 0;

    @Override
    public void add(String word) {
        mSize++;
    }

    @Override
    public void add(String word, Set<Marker> markers) {
        mSize++;
    }

    @Override
    public boolean contains(String word) {
        // Find never returns NOT_FOUND, so this is always true.
        return find(word) != FindResult.NOT_FOUND;
    }

    @Override
    public boolean containsIgnoreCase(String word) {
        return true;
    }

    @Override
    public boolean containsWithMapping(String word, MappingConfig config) {
        return true;
    }

    @Override
    public FindResult find(String word) {
        // Null markers read as an empty set through FindResult.getMarkers.
        return FindResult.of(word, null);
    }

    @Override
    public Iterable<FindResult> findIgnoreCase(String word) {
        return Collections.singleton(find(word));
    }

    @Override
    public Iterable<FindResult> findWithMapping(String word, MappingConfig config) {
        return Collections.singleton(find(word));
    }

    /**
     * The consumer is never called, so no suggestions are produced.
     */
    @Override
    public void nearest(String word, int maxDiff, boolean ignoreCase, EditDistanceConsumer consumer) {
    }

    @Override
    public int size() {
        return mSize;
    }

    @Override
    public void commit() {
    }

    @Override
    public Iterator<FindResult> iterator() {
        // Stays empty even after adds, so it does not match size.
        return new ArrayList<FindResult>(0).iterator();
    }
}
