/*
 * Reads a fragments stream in which two ints give the fragment length and the fragment count,
 * followed by the entries. FragmentsIterator decodes the entries lazily, one per next() call, from
 * the same buffered stream. The stream must therefore stay open until iteration ends, and
 * iterator() returns the same single-pass iterator on every call.
 */
package de.dorrevia.mspell.impl;

import de.dorrevia.mspell.MSpellException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Internal representation of a dictionary fragments file entry.
 */
public final class FragmentsItem {

    private final int length;
    private final int numberOfFragments;
    private final Iterator<Entry> iterator;

    /**
     * The header is read at once, and a stream too short for it fails with MSpellException.
     */
    public FragmentsItem(InputStream inputStream) throws MSpellException {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(inputStream));
            this.length = in.readInt();
            this.numberOfFragments = in.readInt();
            this.iterator = new FragmentsIterator(this.length, this.numberOfFragments, in);
        }
        catch (IOException ex) {
            throw new MSpellException(ex);
        }
    }

    /**
     * @return fragment length
     */
    public int getLength() {
        return this.length;
    }

    /**
     * @return the number of fragments
     */
    public int getNumberOfFragments() {
        return numberOfFragments;
    }

    /**
     * @return an iterator over the fragments with sorted words.
     */
    public Iterator<Entry> iterator() {
        return this.iterator;
    }

    /**
     * Entries are front-coded: the string read holds only the tail, and the first length minus
     * tail-length characters come from the previous word. With length 3, previous "abc" and tail
     * "d", the word is "abd". For the first entry the previous word is empty, so its tail must be
     * the whole fragment.
     */
    private static final class FragmentsIterator implements Iterator<Entry> {
        private final int length;
        private final int numberOfEntries;
        private final DataInputStream in;
        private int i;
        private String previousWord;

        private FragmentsIterator(int length, int numberOfEntries, DataInputStream in) {
            this.length = length;
            this.numberOfEntries = numberOfEntries;
            this.in = in;
            this.i = 0;
            this.previousWord = "";
        }

        @Override
        public boolean hasNext() {
            return this.i < this.numberOfEntries;
        }

        @Override
        public Entry next() {
            if (this.hasNext()) {
                try {
                    ++this.i;
                    String rest = Helper.readString(this.in);
                    StringBuilder word = new StringBuilder();
                    word.append(this.previousWord.substring(0, this.length - rest.length())).append(rest);
                    // Words must be strictly ascending, and a duplicate or out-of-order word
                    // raises AssertionError.
                    if (word.toString().compareTo(this.previousWord) <= 0) {
                        throw new AssertionError("String are not sorted: '" + word.toString() + "', '" + this.previousWord + "'");
                    }
                    this.previousWord = word.toString();
                    // Each fragment carries length-1 data bytes, e.g. 2 bytes for length 3.
                    byte[] buffer = new byte[this.length - 1];
                    // readFully reads until the buffer is full. Reaching the end of the stream early
                    // is reported as an EOFException and rethrown as IllegalStateException.
                    this.in.readFully(buffer);
                    return new Entry(word.toString(), buffer);
                }
                catch (IOException ex) {
                    throw new IllegalStateException("Read error", ex);
                }
            }
            throw new NoSuchElementException();
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

}
