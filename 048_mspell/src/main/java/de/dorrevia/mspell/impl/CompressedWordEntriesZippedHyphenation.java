/*
 * Front-codes a sorted, non-empty list of entries like CompressedWordEntries and also shortens the
 * hyphenation data. A word whose bytes equal the last written bytes gets only the marker 255, and
 * the whole byte stream is then gzipped into one array. The constructor builds prefix lengths,
 * tail lengths and the joined tails in one pass, and WordIterator rebuilds words from the start.
 * getHyphenationMarks unzips the whole stream on each call and walks it alongside the words,
 * because a marker can only be resolved after reading the data that precedes it.
 */
package de.dorrevia.mspell.impl;

import de.dorrevia.mspell.MSpellException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Implementation of WordSet which stores the words in a compressed form in memory. <br/>
 *
 * This implementation also stores the hyphenation marks in a common gzipped array.
 */
public class CompressedWordEntriesZippedHyphenation extends AbstractWordSet {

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
     * All hyphenation information in a row, gzipped.
     * For each word first byte the number of bytes following containing the bit-mask of hyphenations
     * or 255 if the hyphenation data is the same as the one of the previous word.
     */
    private byte[] hyphenationMarksCompressed;

    /**
     * Length of each string in words (compressed length)
     */
    private byte[] compressedLength;

    /**
     * Longest word from Entry.getMaxWordLength; sizes the WordIterator builder.
     */
    private final int maxWordLength;

    public CompressedWordEntriesZippedHyphenation(final List<Entry> entryList) throws IOException {
        final int n = entryList.size();
        if (n == 0) {
            throw new IllegalArgumentException("Empty list");
        }
        this.maxWordLength = Entry.getMaxWordLength(entryList);

        final StringBuilder builder = new StringBuilder(n * 4);
        this.prefixLength = new byte[n];
        this.compressedLength = new byte[n];

        final ByteArrayOutputStream out = new ByteArrayOutputStream(n * 5);
        String oldString = "";
        // Starts as null, so Arrays.equals fails for word 0 and its data is always written in
        // full. Any later marker therefore has real data before it.
        byte[] oldHyphenation = null;
        {
            int i = 0;
            for (final Entry current : entryList) {
                final String currentWord = current.getWord();

                // oldString starts as "", so word 0 gets prefix 0.
                final int prefix = Helper.findPrefixLength(oldString, currentWord);
                // Each length is cast into a signed byte, so it must lie within 0 to 127.
                if (prefix > 127) {
                    throw new AssertionError("Prefix too long: " + prefix);
                }
                this.prefixLength[i] = (byte) prefix;

                final String temp = currentWord.substring(prefix);
                if (temp.length() > 127) {
                    throw new AssertionError("String too long: " + temp);
                }
                this.compressedLength[i] = (byte) temp.length();
                builder.append(temp);

                // Hyphenation marks
                final byte[] hyphenation = current.getBinaryData();
                final int len = hyphenation.length;
                // Keeping real lengths at 127 or below keeps them distinct from the marker 255.
                if (len > 127) {
                    throw new AssertionError("Hyphenation list too long: " + len);
                }
                // Compares against the last data actually written. For example, three consecutive
                // words with identical bytes store the data once and then the marker twice.
                if (Arrays.equals(hyphenation, oldHyphenation)) {
                    out.write(255);
                } else {
                    out.write(len);
                    if (len > 0) {
                        out.write(hyphenation);
                    }
                    oldHyphenation = hyphenation;
                }

                i++;
                oldString = currentWord;
            }
        }
        this.words = builder.toString();
        out.close();

        // Compressed only after the loop, so the stored array covers every word.
        this.hyphenationMarksCompressed = GZip.gzip(out.toByteArray());
    }

    @Override
    public int size() {
        return this.prefixLength.length;
    }

    @Override
    public boolean contains(final String word) {
        boolean result = false;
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
        for (final String current : this) {
            if (current.startsWith(prefix)) {
                return current;
            }
        }
        return null;
    }

    @Override
    public BitSet getHyphenationMarks(final String word) throws MSpellException {
        final byte[] hyphenationMarks;
        try {
            // The whole stream is decompressed on every call.
            hyphenationMarks = GZip.gunzip(this.hyphenationMarksCompressed);
        } catch (final IOException ex) {
            throw new MSpellException(ex);
        }

        int offsetWords = 0;
        int offsetHyphenation = 0;

        String previousWord = "";
        byte[] lastHyphenation = null;
        final int n = this.prefixLength.length;
        BitSet result = null;
        for (int i = 0; i < n; i++) {
            final StringBuilder currentWord = new StringBuilder(previousWord.substring(0, this.prefixLength[i]));
            currentWord.append(this.words.substring(offsetWords, offsetWords + this.compressedLength[i]));
            offsetWords += compressedLength[i];
            previousWord = currentWord.toString();

            // A negative length marks a repetition of the previous word's hyphenation data
            final int hyphenationLength = hyphenationMarks[offsetHyphenation++];
            if (hyphenationLength >= 0) {
                // Data is copied even for words below the target, since a later marker may refer
                // back to it.
                lastHyphenation = new byte[hyphenationLength];
                System.arraycopy(hyphenationMarks, offsetHyphenation, lastHyphenation, 0, hyphenationLength);
                offsetHyphenation += hyphenationLength;
            }

            // Linear search through the sorted words
            final int compareResult = currentWord.toString().compareTo(word);
            if (compareResult < 0) {
                // Words before the target only advance the offsets.
                continue;
            }

            if (compareResult == 0) {
                // lastHyphenation holds either this word's own data or, after a marker, the
                // repeated earlier data.
                result = Helper.convertHyphenationMarks(lastHyphenation);
            }
            // Stops at the first word not smaller than the target; result stays null if that word
            // differs.
            break;
        }

        return result;
    }

    @Override
    public int getMaxWordLength() {
        return this.maxWordLength;
    }

    @Override
    public void close() {
        this.words = null;
        this.prefixLength = null;
        this.compressedLength = null;
        // close must be the last call; the other methods read these fields.
        this.hyphenationMarksCompressed = null;
    }

    @Override
    public Iterator<String> iterator() {
        return new WordIterator();
    }

    String getFirstWord() {
        // Computed on each call; word 0 has no prefix, so its tail is the whole word.
        return this.words.substring(0, this.compressedLength[0]);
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
                // Rebuilds word i from the previous word's first prefixLength[i] characters plus
                // its tail at offset. The builder is reused, and toString gives a fresh String.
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

} // end of class CompressedWordEntriesZippedHyphenation
