/*
 * Front-codes a sorted, non-empty set of entries like CompressedWordEntries, but holds the joined
 * word tails as UTF-8 bytes and decodes them into a String whenever words are read. The
 * constructor stores per-word prefix and tail lengths, the encoded tails, and each word's
 * hyphenation bytes behind a length byte. WordIterator and getHyphenationMarks each decode the
 * bytes first, then rebuild words in stored order from the start. Lookups are therefore linear
 * scans that depend on the set's sort order. The first word is kept as its own String because the
 * byte array cannot be sliced by character counts.
 */
package de.dorrevia.mspell.impl;

import de.dorrevia.mspell.MSpellException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.SortedSet;

/**
 * An alternative implementation of CompressedWordEntries : Here the
 * words are stored UTF-8 encoded and are getting decoded dynamically.
 */
public class CompressedWordEntriesUtf8 extends AbstractWordSet {

    /**
     * UTF-8 form of all joined tails. compressedLength counts chars of the decoded String, not
     * bytes, so offsets are only meaningful after decoding.
     */
    private byte[] wordsUtf8;

    /**
     * Prefix length of each word in words.
     * For word 0 prefix = "", for word 1 prefix = word 0, for word 2 prefix = word 1, etc.
     */
    private byte[] prefixLength;

    /**
     * Length of each string in words (compressed length)
     */
    private byte[] compressedLength;

    /**
     * For each word, one length byte followed by that many hyphenation data bytes.
     */
    private byte[] hyphenationMarks;

    private String firstWord;

    private final int maxWordLength;

    /**
     * @param set the word entries sorted in byte ordering (case sensitive ordering)
     * which will be stored in compressed form in memory.
     *
     * @throws IOException if there is an i/o error
     */
    public CompressedWordEntriesUtf8(final SortedSet<Entry> set) throws IOException {
        final int n = set.size();
        if (n == 0) {
            throw new IllegalArgumentException("Empty set");
        }
        this.maxWordLength = Entry.getMaxWordLength(set);
        final StringBuilder builder = new StringBuilder(n * 4);

        prefixLength = new byte[n];
        compressedLength = new byte[n];
        final ByteArrayOutputStream out = new ByteArrayOutputStream(n * 5);
        String oldString = "";
        int i = 0;
        for (final Entry current : set) {
            final String currentWord = current.getWord();
            // Captured here because word 0 has no prefix and its characters are later available
            // only as encoded bytes.
            if (i == 0) {
                this.firstWord = currentWord;
            }

            // oldString starts as "", so word 0 gets prefix 0. Each later word reuses the first
            // prefix characters of the word before it.
            final int prefix = Helper.findPrefixLength(oldString, currentWord);
            // Lengths are stored by a cast into a signed byte, so each must be within 0 to 127.
            if (prefix > 127) {
                throw new AssertionError("Prefix too long: " + prefix);
            }
            prefixLength[i] = (byte) prefix;

            final String temp = currentWord.substring(prefix);
            if (temp.length() > 127) {
                throw new AssertionError("String too long: " + temp);
            }
            compressedLength[i] = (byte) temp.length();
            builder.append(temp);

            // Hyphenation
            final byte[] hyphenation = current.getBinaryData();
            final int len = hyphenation.length;
            if (len > 127) {
                throw new AssertionError("Hyphenation list too long: " + len);
            }
            // Writing the length first lets the search skip exactly len bytes for words that do
            // not match.
            out.write(len);
            if (len > 0) {
                out.write(hyphenation);
            }

            i++;
            oldString = currentWord;
        }

        // The whole joined String is encoded at once, so decoding restores exactly the char
        // offsets that compressedLength relies on.
        this.wordsUtf8 = builder.toString().getBytes("UTF-8");
        out.close();
        this.hyphenationMarks = out.toByteArray();
    }

    @Override
    public int size() {
        return this.prefixLength.length;
    }

    @Override
    public boolean contains(final String word) {
        boolean result = false;
        // Ascending scan that stops at the first word not smaller than the target; equality means
        // found.
        for (final String current : this) {
            final int compareResult = current.compareTo(word);
            if (compareResult >= 0) {
                result = compareResult == 0;
                break;
            }
        }
        return result;
    }

    @Override
    public String getWordStartingWith(final String prefix) {
        // The first match in sorted order, which is the smallest word with the prefix; null if
        // there is none.
        for (final String current : this) {
            if (current.startsWith(prefix)) {
                return current;
            }
        }
        return null;
    }

    @Override
    public BitSet getHyphenationMarks(final String word) throws MSpellException {
        final String words;
        try {
            // Decodes all word data on every call before scanning.
            words = new String(this.wordsUtf8, "UTF-8");
        } catch (final IOException ex) {
            throw new MSpellException(ex);
        }

        int offsetWords = 0;
        int offsetHyphenation = 0;

        String previousWord = "";
        final int n = this.prefixLength.length;
        BitSet result = null;
        for (int i = 0; i < n; i++) {
            // Built from previousWord before that variable is replaced below, because the prefix
            // belongs to the preceding word.
            final StringBuilder currentWord = new StringBuilder(previousWord.substring(0, this.prefixLength[i]));
            currentWord.append(words.substring(offsetWords, offsetWords + this.compressedLength[i]));
            offsetWords += compressedLength[i];
            previousWord = currentWord.toString();

            // Length byte of word i; it is never above 127, so it reads as non-negative.
            final int hyphenationLength = this.hyphenationMarks[offsetHyphenation++];

            // Linear search through the sorted words
            final int compareResult = currentWord.toString().compareTo(word);
            if (compareResult < 0) {
                // Skipping the data bytes puts the next read on the next word's length byte.
                offsetHyphenation += hyphenationLength;
            } else {
                if (compareResult == 0) {
                    final byte[] hyphenation = new byte[hyphenationLength];
                    System.arraycopy(this.hyphenationMarks, offsetHyphenation, hyphenation, 0, hyphenationLength);
                    result = Helper.convertHyphenationMarks(hyphenation);
                }
                // The first word not smaller than the target ends the search; null is returned
                // unless it is equal.
                break;
            }
        }

        return result;
    }

    @Override
    public int getMaxWordLength() {
        return this.maxWordLength;
    }

    @Override
    public void close() {
        // close must be the last call; the other methods read these fields.
        this.wordsUtf8 = null;
        this.firstWord = null;
        this.prefixLength = null;
        this.compressedLength = null;
        this.hyphenationMarks = null;
    }

    @Override
    public Iterator<String> iterator() {
        return new WordIterator();
    }

    String getFirstWord() {
        return this.firstWord;
    }

    private final class WordIterator implements Iterator<String> {

        private final String words;
        private int i;
        private int offset;
        private String previousWord;

        private WordIterator() {
            try {
                // Decoded once per iterator, so a full iteration pays for one decode.
                this.words = new String(CompressedWordEntriesUtf8.this.wordsUtf8, "UTF-8");
            } catch (IOException ex) {
                // Wrapped in an unchecked exception because iterator() cannot throw a checked one.
                throw new IllegalStateException(ex);
            }
            this.i = 0;
            this.offset = 0;
            this.previousWord = "";
        }

        @Override
        public boolean hasNext() {
            return this.i < prefixLength.length;
        }

        @Override
        public String next() {
            if (hasNext()) {
                // Word i is the first prefixLength[i] characters of the previous word plus its
                // tail at offset in the decoded string.
                final StringBuilder result = new StringBuilder(previousWord.substring(0, prefixLength[this.i]));
                result.append(this.words.substring(this.offset, this.offset + compressedLength[this.i]));
                this.offset += compressedLength[this.i];
                this.i++;

                this.previousWord = result.toString();
                return this.previousWord;
            } else {
                throw new NoSuchElementException();
            }
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    } // end of class WordIterator

} // end of class CompressedWordEntriesUtf8
