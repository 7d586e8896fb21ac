package de.dorrevia.mspell.impl;

import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Word set implementation using a linked hash map.
 */
public final class LinkedHashMapWordSet extends AbstractWordSet {

    /** The maximum length of a word. */
    private final int maxWordLength;

    /** Set with the words, mapped onto their hyphenation marks. */
    private Map<String, byte[]> map;

    /** The set of entries used for retrieving prefixes. */
    private SortedSet<String> entrySet;

    /**
     * Constructs a new instance reading words from the given words item.
     * @param wordsItem The words items. Must not be null.
     */
    LinkedHashMapWordSet(final WordsItem wordsItem) {
        int n = wordsItem.getNumberOfEntries();
        this.maxWordLength = wordsItem.getMaxWordLength();

        Iterator<Entry> entries = wordsItem.iterator();

        // Insertion order keeps iteration in the order of wordsItem. A repeated word keeps its
        // first position but takes the later marks.
        this.map = new LinkedHashMap<String, byte[]>(n);
        while (entries.hasNext()) {
            Entry entry = entries.next();
            this.map.put(entry.getWord(), entry.getBinaryData());
        }
        // A sorted copy of the keys serves prefix lookups, while the hash map serves exact
        // lookups.
        this.entrySet = new TreeSet<String>(this.map.keySet());
    }

    @Override
    public int size() {
        return this.map.size();
    }

    @Override
    public boolean contains(final String word) {
        return this.map.containsKey(word);
    }

    @Override
    public String getWordStartingWith(final String prefix) {
        // The smallest word not below prefix is the only candidate: with "abc" and "abd", prefix
        // "ab" yields "abc". If that word does not start with prefix, no word does.
        SortedSet<String> set = this.entrySet.tailSet(prefix);
        String result = null;
        if (!set.isEmpty()) {
            String first = set.first();
            if (first.startsWith(prefix)) {
                result = set.first();
            }
        }
        return result;
    }

    /**
     * Returns the hyphenation marks of the given word. Will return null, if the word is
     * not part of this set.
     * @param word The word. May be null.
     * @return The hyphenation marks of this word, if it is an element. Will be null, if this is
     * not an element of this set.
     */
    @Override
    public BitSet getHyphenationMarks(final String word) {
        byte[] marks = this.map.get(word);
        // A new BitSet on each call, or null for an unknown word.
        return Helper.convertHyphenationMarks(marks);
    }

    @Override
    public int getMaxWordLength() {
        return this.maxWordLength;
    }

    @Override
    public void close() {
        // Releases the data; the set must not be used after close.
        this.map = null;
        this.entrySet = null;
    }

    @Override
    public Iterator<String> iterator() {
        return this.map.keySet().iterator();
    }
}
