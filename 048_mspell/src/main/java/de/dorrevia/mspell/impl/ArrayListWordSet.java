package de.dorrevia.mspell.impl;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/*
 * This class provides an ArrayList based implementation of a dictionary. The words are
 * kept in a sorted list, searched by binary search, and the hyphenation marks of every
 * word are kept in a parallel array.
 */
public final class ArrayListWordSet extends AbstractWordSet {
    /*
     * 1st list: the word-list.
     */
    private List<String> list;
    
    /*
     * 2nd list: the list of hyphenation marks.
     */
    private byte[][] hyphenationMarksList;
    private final int maxWordLength;

    /**
     * Constructor.
     */
    ArrayListWordSet (WordsItem wordsItem) {
        int n = wordsItem.getNumberOfEntries();
        maxWordLength = wordsItem.getMaxWordLength();
        Iterator<Entry> iter = wordsItem.iterator();
        list = new ArrayList<>(n);
        hyphenationMarksList = new byte [n][];

        // All lookups use binary search, so the entries must arrive sorted. Position i in the word
        // list and in the marks array always belongs to the same word.
        int i = 0;
        while (iter.hasNext()) {
            Entry entry = iter.next();
            list.add(entry.getWord());
            hyphenationMarksList[i] = entry.getBinaryData();
            i++;
        }
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public boolean contains (String word) {
        int index = Collections.binarySearch (list, word);
        return (index >= 0);
    }

    @Override
    public String getWordStartingWith (String prefix) {
        int index = Collections.binarySearch (list, prefix);
        if (index >= 0) {
            return list.get (index);
        }
        // A miss returns -(insertion point + 1). This turns it into insertion point - 1, so index
        // + 1 is the first word sorting after prefix. Example: -4 becomes 2, and list.get(3) is
        // checked.
        index *= -1; index -= 2;
        if (index < -1) {
            return null;
        }
        // An insertion point at the end means every word sorts before prefix.
        if (index + 1 == list.size()) {
            return null;
        }
        String str = list.get (index + 1);
        if (str.startsWith (prefix)) {
            return str;
        }
        return null;
    }

    @Override
    public BitSet getHyphenationMarks (String word) {
        int index = Collections.binarySearch (list, word);
        BitSet result = null;
        // The index from the word list is valid for the parallel marks array.
        if (index >= 0) {
            byte[] marks = hyphenationMarksList [index];
            result = Helper.convertHyphenationMarks(marks);
        }
        return result;
    }

    @Override
    public int getMaxWordLength() {
        return maxWordLength;
    }

    @Override
    public void close() {
        list = null;
        hyphenationMarksList = null;
    }

    @Override
    public Iterator<String> iterator() {
        return list.iterator();
    }
}
