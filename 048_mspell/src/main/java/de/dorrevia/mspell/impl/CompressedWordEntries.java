/*
 * Stores a sorted, non-empty list of dictionary entries in front-coded form. Each word is kept as
 * the count of leading characters it reuses from the word before, plus its remaining characters.
 * All those tails are joined into one String, and each word's hyphenation bytes are appended to
 * one byte array behind a length byte. The constructor fills these parallel arrays in one pass.
 * WordIterator and getHyphenationMarks rebuild words in order from the start, so every lookup is a
 * linear scan that depends on the input order. getFirstWord exposes word 0 to callers that search
 * across several such sets.
 */
package de.dorrevia.mspell.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Implementation of WordSet which stores the words in a compressed form in memory. <br/>
 *
 * This implementation is also used in CompressedWordSet.
 */
public class CompressedWordEntries extends AbstractWordSet {
    /**
     * Concatenation of compressed strings.
     */
    private String words;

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
     * For each word: one byte holding the number of following bytes, then the
     * binary hyphenation data of the word.
     */
    private byte[] hyphenationMarks;

    /**
     * Longest word reported by Entry.getMaxWordLength; used as the builder capacity in
     * WordIterator and returned by getMaxWordLength.
     */
    private final int maxWordLength;

    /**
     * Word 0 in full; its prefix length is always zero, so its stored tail is the whole word.
     */
    private String firstWord;

    /**
     * @param entryList list of entries sorted in byte ordering (case sensitive ordering)
     * which will be stored in compressed form in memory.
     *
     * @exception IOException if there is an I/O error
     */
    public CompressedWordEntries(final List<Entry> entryList) throws IOException {
        final int n = entryList.size();
        if (n == 0) {
            // Rejecting an empty list guarantees index 0 of every array exists, which the
            // firstWord slice below needs.
            throw new IllegalArgumentException("Empty list");
        }
        this.maxWordLength = Entry.getMaxWordLength(entryList);

        final StringBuilder builder = new StringBuilder(n * 4);
        prefixLength = new byte[n];
        compressedLength = new byte[n];

        final ByteArrayOutputStream out = new ByteArrayOutputStream(n * 5);
        String oldString = "";
        int i = 0;
        for (final Entry current : entryList) {
            final String currentWord = current.getWord();

            // oldString starts as "", so word 0 always gets prefix 0. For example, "house",
            // "houses", "hut" give prefixes 0, 5 and 1 when the shared leading part is counted.
            final int prefix = Helper.findPrefixLength(oldString, currentWord);
            // Lengths are stored in a signed byte by a plain cast, so each must stay within 0 to
            // 127.
            if (prefix > 127) {
                throw new AssertionError("Prefix too long: " + prefix);
            }
            prefixLength[i] = (byte) prefix;

            // Only the unshared tail is appended. In the example above, the joined string becomes
            // "housesut" with compressed lengths 5, 1 and 2.
            final String temp = currentWord.substring(prefix);
            if (temp.length() > 127) {
                throw new AssertionError("String too long: " + temp);
            }
            compressedLength[i] = (byte) temp.length();
            builder.append(temp);

            // Hyphenation marks
            final byte[] hyphenation = current.getBinaryData();
            final int len = hyphenation.length;
            if (len > 127) {
                throw new AssertionError("Hyphenation list too long: " + len);
            }
            // The length byte comes first so readers can skip or copy exactly len data bytes; a
            // length of 0 writes only this byte.
            out.write(len);
            if (len > 0) {
                out.write(hyphenation);
            }

            i++;
            oldString = currentWord;
        }

        this.words = builder.toString();

        out.close();
        this.hyphenationMarks = out.toByteArray();
        // Runs after words is complete; the first compressedLength[0] characters are the whole of
        // word 0.
        this.firstWord = this.words.substring(0, this.compressedLength[0]);
    }

    @Override
    public int size() {
        return this.prefixLength.length;
    }

    @Override
    public boolean contains(final String word) {
        boolean result = false;
        // Walks the words in ascending stored order and stops at the first word not smaller than
        // the target. Equal means found; greater means the target would have appeared earlier. A
        // target past the last word leaves result false.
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
        // Because the words are sorted, the first match is the smallest word with the prefix; null
        // if there is none.
        for (final String current : this) {
            if (current.startsWith(prefix)) {
                return current;
            }
        }
        return null;
    }

    /**
     * Gives the same ordering as String.compareTo (char by char, then by length) but reads the
     * StringBuilder directly, so no String is created for each scanned word.
     */
    private int compareTo(final StringBuilder value, final String other) {
        final int len1 = value.length();
        final int len2 = other.length();
        final int lim = Math.min(len1, len2);
        for (int k = 0; k < lim; k++) {
            final char c1 = value.charAt(k);
            final char c2 = other.charAt(k);
            if (c1 != c2) {
                return c1 - c2;
            }
        }
        return len1 - len2;
    }

    @Override
    public BitSet getHyphenationMarks(final String word) {
        int offsetWords = 0;
        int offsetHyphenation = 0;

        final StringBuilder previousWord = new StringBuilder(64);
        final StringBuilder currentWord = new StringBuilder(64);

        final int n = this.prefixLength.length;
        BitSet result = null;
        for (int i = 0; i < n; i++) {
            currentWord.setLength(0);
            // Must run before previousWord is overwritten below, since the shared prefix comes
            // from the preceding word.
            currentWord.append(previousWord, 0, this.prefixLength[i]);
            currentWord.append(this.words, offsetWords, offsetWords + this.compressedLength[i]);
            offsetWords += this.compressedLength[i];

            previousWord.setLength(0);
            previousWord.append(currentWord);

            // Lengths never exceed 127, so this signed byte read stays non-negative.
            final int hyphenationLength = this.hyphenationMarks[offsetHyphenation++];

            // Linear search through the sorted words
            final int compareResult = compareTo(currentWord, word);
            if (compareResult < 0) {
                // Skips this word's data bytes so that offsetHyphenation lands on the next length
                // byte.
                offsetHyphenation += hyphenationLength;
            } else {
                if (compareResult == 0) {
                    final byte[] hyphenation = new byte[hyphenationLength];
                    System.arraycopy(this.hyphenationMarks, offsetHyphenation, hyphenation, 0, hyphenationLength);
                    result = Helper.convertHyphenationMarks(hyphenation);
                }
                // The first word not smaller than the target ends the scan; result stays null when
                // that word differs.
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
        // close must be the last call, because every other method reads these fields.
        this.words = null;
        this.prefixLength = null;
        this.compressedLength = null;
        this.hyphenationMarks = null;
        this.firstWord = null;
    }

    @Override
    public Iterator<String> iterator() {
        return new WordIterator();
    }

    String getFirstWord() {
        return this.firstWord;
    }

    private final class WordIterator implements Iterator<String> {

        private int i;
        private int offset;
        private String previousWord;
        private final StringBuilder builder;

        private WordIterator() {
            this.i = 0;
            this.offset = 0;
            this.previousWord = "";
            this.builder = new StringBuilder(maxWordLength);
        }

        @Override
        public boolean hasNext() {
            return this.i < prefixLength.length;
        }

        @Override
        public String next() {
            if (hasNext()) {
                this.builder.setLength(0);
                // Rebuilds word i from the first prefixLength[i] characters of the previously
                // returned word plus its tail at offset. The builder is reused, and toString gives
                // each result its own String.
                this.builder.append(this.previousWord.substring(0, prefixLength[this.i]));
                this.builder.append(words.substring(this.offset, this.offset + compressedLength[this.i]));
                this.offset += compressedLength[this.i];
                this.i++;

                this.previousWord = this.builder.toString();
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

} // end of class CompressedWordEntries
