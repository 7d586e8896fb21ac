/*
 * Splits a dictionary into consecutive CompressedWordEntries chunks of a configured size and
 * searches them by each chunk's first word. The constructor reads the WordsItem entries in order
 * and cuts them into chunks. binarySearch finds the chunk whose first word equals the key, or
 * returns a negative insertion point. contains, getWordStartingWith and getHyphenationMarks turn
 * that result into the single chunk that could hold the word, then scan only that chunk.
 * WordIterator chains the chunk iterators to yield all words in order.
 */
package de.dorrevia.mspell.impl;

import de.dorrevia.mspell.MSpellConfiguration;
import de.dorrevia.mspell.MSpellException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public final class CompressedWordSet extends AbstractWordSet {

    private List<CompressedWordEntries> list;

    private final int size;

    private final int maxWordLength;

    CompressedWordSet(final WordsItem wordsItem, final MSpellConfiguration configuration)
            throws MSpellException {
        final int chunkSize = configuration.getCompressedWordSetChunkSize();
        this.size = wordsItem.getNumberOfEntries();
        this.maxWordLength = wordsItem.getMaxWordLength();
        // Sized for the expected number of chunks: size / chunkSize plus one.
        this.list = new ArrayList<>(this.size / chunkSize + 1);
        try {
            final Iterator<Entry> it = wordsItem.iterator();
            List<Entry> chunkList = new ArrayList<>(chunkSize);
            while (it.hasNext()) {
                final Entry entry = it.next();
                chunkList.add(entry);
                if (chunkList.size() == chunkSize) {
                    // CompressedWordEntries copies what it needs into its own arrays and keeps no
                    // reference to chunkList, so the list can be cleared and reused here.
                    this.list.add(new CompressedWordEntries(chunkList));
                    chunkList.clear();
                }
            }
            // The last chunk holds the remainder; for example, 2500 entries with chunk size 1000
            // give chunks of 1000, 1000 and 500.
            if (!chunkList.isEmpty()) {
                this.list.add(new CompressedWordEntries(chunkList));
            }
        } catch (final IOException ex) {
            throw new MSpellException(ex);
        }
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public boolean contains(final String word) {
        int index = binarySearch(word);
        if (index >= 0) {
            return true;
        }
        // Chunk whose first word precedes the searched word
        index *= -1;
        index -= 2;
        if (index < 0) {
            return false;
        }
        final CompressedWordEntries compressedEntries = this.list.get(index);
        return compressedEntries.contains(word);
    }

    @Override
    public String getWordStartingWith(final String prefix) {
        int index = binarySearch(prefix);
        if (index >= 0) {
            // The prefix equals a chunk's first word, which is a stored word that starts with the
            // prefix.
            return prefix;
        }
        index *= -1;
        index -= 2;
        if (index < -1) {
            return null;
        }
        String result = null;
        if (index >= 0) {
            final CompressedWordEntries compressedEntries = this.list.get(index);
            result = compressedEntries.getWordStartingWith(prefix);
        }
        // If the preceding chunk has no match, the smallest word with the prefix can only be the
        // next chunk's first word, since every word in the preceding chunk is smaller. With index
        // -1 this checks chunk 0.
        if (result == null && (index + 1 < this.list.size())) {
            final String firstWord = this.list.get(index + 1).getFirstWord();
            if (firstWord.startsWith(prefix)) {
                result = firstWord;
            }
        }
        return result;
    }

    @Override
    public BitSet getHyphenationMarks(final String word) {
        int index = binarySearch(word);
        if (index >= 0) {
            final CompressedWordEntries compressedEntries = this.list.get(index);
            // On an exact first-word hit, that chunk's scan finds the word at its first position.
            return compressedEntries.getHyphenationMarks(word);
        }
        index *= -1;
        index -= 2;
        if (index < 0) {
            return null;
        }
        final CompressedWordEntries compressedEntries = this.list.get(index);
        return compressedEntries.getHyphenationMarks(word);
    }

    @Override
    public int getMaxWordLength() {
        return this.maxWordLength;
    }

    @Override
    public void close() {
        // close must be the last call; every other method reads list.
        this.list = null;
    }

    @Override
    public Iterator<String> iterator() {
        return new WordIterator();
    }

    private int binarySearch(final String key) {
        int low = 0;
        int high = this.list.size() - 1;

        while (low <= high) {
            final int mid = (low + high) >>> 1;
            final CompressedWordEntries compressedEntries = this.list.get(mid);
            final String word = compressedEntries.getFirstWord();

            final int compareResult = word.compareTo(key);
            if (compareResult < 0) {
                low = mid + 1;
            } else if (compareResult > 0) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }
        // Same convention as java.util.Arrays.binarySearch: a non-negative chunk index on a hit,
        // otherwise -(insertion point + 1).
        return -(low + 1); // key not found.
    }

    private final class WordIterator implements Iterator<String> {

        private int i;
        private Iterator<String> chunkIterator;

        private WordIterator() {
            this.i = 0;
            this.chunkIterator = null;
        }

        @Override
        public boolean hasNext() {
            if (this.chunkIterator != null && this.chunkIterator.hasNext()) {
                return true;
            }

            if (this.i < list.size()) {
                this.chunkIterator = list.get(this.i).iterator();
                this.i++;
                // Chunks are never empty because CompressedWordEntries rejects empty lists, so
                // this is true whenever a further chunk exists.
                return this.chunkIterator.hasNext();
            }

            return false;
        }

        @Override
        public String next() {
            if (hasNext()) {
                return this.chunkIterator.next();
            }
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    } // end of class WordIterator

} // end of class CompressedWordSet
