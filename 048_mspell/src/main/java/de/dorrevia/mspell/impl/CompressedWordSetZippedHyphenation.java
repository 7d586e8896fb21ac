/*
 * Holds a sorted word list as a sequence of compressed chunks, each built from a fixed number of
 * consecutive entries. Lookups first binary-search the chunks by their first word to pick the one
 * chunk whose range could hold the key. They then pass the membership, prefix or hyphenation query
 * to that chunk. Iteration walks the chunks in order, and close drops the chunk list, after which
 * lookups and iteration fail with NullPointerException.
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

/**
 * Word set that stores its entries in chunks of
 * {@link CompressedWordEntriesZippedHyphenation}, which are located by a
 * binary search over the first word of each chunk.
 */
public final class CompressedWordSetZippedHyphenation extends AbstractWordSet {
    private List<CompressedWordEntriesZippedHyphenation> list;
    private final int size;
    private final int maxWordLength;

    /**
     * Splits the entries, in the order the iterator yields them, into chunks of exactly iChunkSize
     * entries plus a shorter final chunk; 25 entries with a size of 10 give chunks of 10, 10 and
     * 5. The chunk search only works if that order is ascending by String.compareTo. A chunk size
     * of zero makes the capacity division throw ArithmeticException.
     */
    CompressedWordSetZippedHyphenation(WordsItem wordsItem, MSpellConfiguration configuration) throws MSpellException {
        int iChunkSize = configuration.getCompressedWordSetChunkSize();
        // Taken from the words item rather than counted while chunking.
        this.size = wordsItem.getNumberOfEntries();
        this.maxWordLength = wordsItem.getMaxWordLength();
        this.list = new ArrayList<>(size / iChunkSize + 1);

        try {
            Iterator<Entry> it = wordsItem.iterator();
            List<Entry> chunkList = new ArrayList<>(iChunkSize);
            while (it.hasNext()) {
                Entry entry = it.next();
                chunkList.add(entry);
                if (chunkList.size() == iChunkSize) {
                    list.add(new CompressedWordEntriesZippedHyphenation(chunkList));
                    // Empties the buffer so it gathers the next chunk's entries.
                    chunkList.clear();
                }
            }
            // Keeps the remainder when the entry count is not a multiple of the chunk size; with
            // no entries at all the list stays empty.
            if (!chunkList.isEmpty()) {
                this.list.add(new CompressedWordEntriesZippedHyphenation(chunkList));
            }
        } catch (IOException ex) {
            throw new MSpellException(ex);
        }
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean contains(String word) {
        // try to find first word in chunks through binary search
        int index = binarySearch(word);
        // The word is the first word of some chunk.
        if (index >= 0) {
            return true;
        } else {
            // A miss returns -(insertionPoint + 1), so negating and subtracting 2 gives
            // insertionPoint - 1, the last chunk whose first word is below the key. Example: first
            // words "apple" and "melon", key "banana": insertion point 1, result -2, giving chunk
            // 0.
            index *= -1;
            index -= 2;
            // -1 means the word sorts before every chunk's first word, or there are no chunks.
            if (index < 0) {
                return false;
            } else {
                CompressedWordEntriesZippedHyphenation compressedEntries = list.get(index);
                return compressedEntries.contains(word);
            }
        }
    }

    @Override
    public String getWordStartingWith(String prefix) {
        int index = binarySearch(prefix);
        // A prefix that is itself a stored word counts as starting with itself.
        if (index >= 0) {
            // exact match
            return prefix;
        } else {
            index *= -1;
            index -= 2;
            if (index < -1) {
                return null;
            } else {
                String result = null;
                // An index of -1 means the prefix sorts before every first word, so only chunk 0's
                // first word can start with it.
                if (index >= 0) {
                    CompressedWordEntriesZippedHyphenation compressedEntries = list.get(index);
                    result = compressedEntries.getWordStartingWith(prefix);
                }

                // Words with the prefix that sort after everything in the chosen chunk would open
                // the next chunk, so its first word is checked as well.
                if (result == null && index + 1 < list.size()) {
                    String firstWord = list.get(index + 1).getFirstWord();
                    if (firstWord.startsWith(prefix)) {
                        result = firstWord;
                    }
                }
                return result;
            }
        }
    }

    @Override
    public BitSet getHyphenationMarks(String word) throws MSpellException {
        int index = binarySearch(word);
        // On an exact hit the word opens chunk index, so that chunk answers.
        if (index >= 0) {
            CompressedWordEntriesZippedHyphenation compressedEntries = list.get(index);
            return compressedEntries.getHyphenationMarks(word);
        } else {
            index *= -1;
            index -= 2;
            // Words sorting before the first chunk get null instead of marks.
            if (index < 0) {
                return null;
            } else {
                CompressedWordEntriesZippedHyphenation compressedEntries = list.get(index);
                return compressedEntries.getHyphenationMarks(word);
            }
        }
    }

    @Override
    public int getMaxWordLength() {
        return maxWordLength;
    }

    @Override
    public void close() {
        this.list = null;
    }

    @Override
    public Iterator<String> iterator() {
        return new WordIterator();
    }

    private final class WordIterator implements Iterator<String> {
        private int i = 0;
        private Iterator<String> chunkIterator = null;

        @Override
        public boolean hasNext() {
            // Moves on to the next chunk only once the current chunk's iterator is exhausted.
            if (chunkIterator != null && chunkIterator.hasNext()) {
                return true;
            } else if (i < list.size()) {
                chunkIterator = list.get(i).iterator();
                i++;
                return chunkIterator.hasNext();
            } else {
                return false;
            }
        }

        @Override
        public String next() {
            // Calling hasNext here moves chunkIterator onto the next chunk when needed.
            if (hasNext()) {
                return chunkIterator.next();
            } else {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Follows the Arrays.binarySearch convention: the matching chunk index, or -(insertionPoint +
     * 1), where insertionPoint counts the chunks whose first word is below the key.
     */
    private int binarySearch(String key) {
        int low = 0;
        int high = list.size() - 1;

        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows int.
            int mid = (low + high) >>> 1;
            CompressedWordEntriesZippedHyphenation compressedEntries = list.get(mid);
            String word = compressedEntries.getFirstWord();
            int compareResult = word.compareTo(key);

            if (compareResult < 0) {
                low = mid + 1;
            } else if (compareResult > 0) {
                high = mid - 1;
            } else {
                return mid; // found
            }
        }
        return -(low + 1);  // not found.
    }
}
