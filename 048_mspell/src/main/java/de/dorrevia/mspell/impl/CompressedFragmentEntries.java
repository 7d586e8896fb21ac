package de.dorrevia.mspell.impl;

import de.dorrevia.mspell.MSpellException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Implementation of a compressed set of fragments with their percentages.
 */
public class CompressedFragmentEntries implements FragmentSet {

    /**
     * words is front-coded: each entry stores only the part after the prefix it shares with the
     * previous word. percentages holds fragmentLength - 1 bytes per entry, in the same order.
     */
    private final int fragmentLength;
    private final int size;
    private byte[] words;
    private byte[] percentages;

    /**
     * Constructor.
     *
     * @param list           the list of trigrams / quadgrams. May not be 'null' or an empty collection!
     * @param fragmentLength the length of the fragments.
     * @throws java.io.IOException due to IO problems.
     */
    public CompressedFragmentEntries(List<Entry> list, int fragmentLength) throws IOException {
        this.fragmentLength = fragmentLength;
        size = list.size();
        if (size == 0) {
            throw new IllegalArgumentException("Empty set");
        }
        ByteArrayOutputStream wordOut = new ByteArrayOutputStream(size * fragmentLength); // estimated capacity
        ByteArrayOutputStream percentageOut = new ByteArrayOutputStream(size * (fragmentLength - 1)); // estimated capacity

        String oldString = "";
        int i = 0;
        for (Entry current : list) {
            String currentWord = current.getWord();
            // The first word shares no prefix with "", so it is stored in full. Example: "abc"
            // followed by "abd" gives prefix 2, and only "d" is written.
            int prefix = Helper.findPrefixLength(oldString, currentWord);
            if (prefix > 127) {
                throw new AssertionError("Prefix too long: " + prefix);
            }
            String temp = currentWord.substring(prefix);
            Helper.writeString(temp, wordOut);
            // Each entry must supply exactly fragmentLength - 1 bytes, because getPercentages
            // locates entry i at offset i * (fragmentLength - 1).
            percentageOut.write(current.getBinaryData());
            i++;
            oldString = currentWord;
        }
        words = wordOut.toByteArray();
        percentages = percentageOut.toByteArray();
    }

    @Override
    public int getFragmentLength() {
        return fragmentLength;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean contains(String word) {
        boolean result = false;
        // search through list of words...
        for (String current : this) {
            // This linear scan relies on ascending order and stops at the first word that is not
            // smaller.
            int compareResult = current.compareTo(word);

            // if word is higher than the word to search for...
            if (compareResult >= 0) {

                // if word is equal than the word to search for...
                result = compareResult == 0;
                break;
            }
        }
        return result;
    }

    @Override
    public byte[] getPercentages(String word) {
        // search through list of words...
        int i = 0;
        for (String current : this) {
            int compareResult = current.compareTo(word);

            // if word is higher than the word to search for...
            if (compareResult > 0) {
                break;
            }

            // if word is equal than the word to search for...
            if (compareResult == 0) {
                byte[] result = new byte[fragmentLength - 1];
                // Example: fragmentLength 3 and entry i = 4 give offset 8, and 2 bytes are copied.
                int index = i * (fragmentLength - 1);
                System.arraycopy(percentages, index, result, 0, fragmentLength - 1);
                return result;
            }
            i++;
        }

        // no percentage found...
        return null;
    }

    @Override
    public void close() {
        words = null;
        percentages = null;
    }

    @Override
    public Iterator<String> iterator() {
        return new WordIterator();
    }

    String getFirstWord() throws MSpellException {
        try {
            // Only the first word is stored in full, so it can be read without decoding the
            // others.
            return Helper.readString(new ByteArrayInputStream(words));
        } catch (IOException ex) {
            throw new MSpellException(ex);
        }
    }

    /**
     * Words can only be decoded in sequence, because each one depends on the previous word.
     */
    private final class WordIterator implements Iterator<String> {
        private int i = 0;
        private final InputStream in;
        private String previousWord;

        private WordIterator() {
            in = new ByteArrayInputStream(CompressedFragmentEntries.this.words);
            previousWord = "";
        }

        @Override
        public boolean hasNext() {
            return i < size;
        }

        @Override
        public String next() {
            if (hasNext()) {
                try {
                    String suffix = Helper.readString(in);
                    // All words must have length fragmentLength. Example: previous "abc", suffix
                    // "d" and fragmentLength 3 give "ab" + "d" = "abd".
                    StringBuilder result = new StringBuilder(previousWord.substring(0, fragmentLength - suffix.length()));
                    result.append(suffix);
                    i++;
                    previousWord = result.toString();
                    return previousWord;
                } catch (IOException ex) {
                    // Iterator.next cannot throw checked exceptions, so read failures are wrapped.
                    throw new IllegalStateException(ex);
                }
            } else {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
