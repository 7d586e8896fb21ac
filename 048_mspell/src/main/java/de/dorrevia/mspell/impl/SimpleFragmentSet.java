package de.dorrevia.mspell.impl;

import de.dorrevia.mspell.MSpellException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A simple implementation of the {@link FragmentSet} interface. This implementation stores
 * all fragments in a single string and all percentage bytes inside a byte array. Each
 * fragment consist of length characters. The entries are ordered alphabetically.
 */
public final class SimpleFragmentSet implements FragmentSet {

    /** The total number of fragments. Each consisting of [length] characters. */
    private final int size;

    /** The length of each entry. */
    private final int length;

    /** The fragments of all entries. */
    private String fragments;

    /** The percentage bytes for each entry. Each entrie shorter by 1 (missing percentage at end). */
    private byte[] percentages;

    /**
     * Constructs a new instance from the given fragments item.
     * @param fragmentsItem The fragments item. Must not be null.
     * @throws MSpellException
     */
    public SimpleFragmentSet(final FragmentsItem fragmentsItem)
            throws MSpellException {
        // All fragments share one length. Fragment k occupies chars k*length up to (k+1)*length-1
        // of the joined string.
        this.size = fragmentsItem.getNumberOfFragments();
        this.length = fragmentsItem.getLength();

        StringBuilder fragments = new StringBuilder(this.size * this.length);
        // Each fragment has length - 1 percentage bytes. Every entry's binary data must be exactly
        // that long, or the offsets in getPercentages will not line up.
        ByteArrayOutputStream percentages = new ByteArrayOutputStream(this.size * (this.length - 1));

        Iterator<Entry> entries = fragmentsItem.iterator();
        try {
            // Entries must arrive sorted by String.compareTo, because findIndex binary-searches
            // the joined string.
            while (entries.hasNext()) {
                Entry entry = entries.next();
                fragments.append(entry.getWord());
                percentages.write(entry.getBinaryData());
            }
        }
        catch (IOException ex) {
            throw new MSpellException(ex);
        }
        this.fragments = fragments.toString();
        this.percentages = percentages.toByteArray();
    }

    @Override
    public int getFragmentLength() {
        return this.length;
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public boolean contains(final String fragment)
            throws MSpellException {
        return findIndex(fragment) >= 0;
    }

    @Override
    public byte[] getPercentages(final String fragment)
            throws MSpellException {
        int index = findIndex(fragment);
        byte[] result;
        if (index >= 0) {
            // A fresh array on each call, so callers cannot change the stored bytes.
            result = new byte [this.length - 1];
            // Example: length 3 and index 4 copy 2 bytes starting at byte 8.
            index *= this.length - 1;
            System.arraycopy(this.percentages, index, result, 0, this.length - 1);
        } else {
            result = null;
        }
        return result;
    }

    @Override
    public void close() {
        // Releases the data; the set must not be used after close.
        this.fragments = null;
        this.percentages = null;
    }

    /**
     * Finds the index of given fragment.
     * @param fragment The fragment to search. Must not be null.
     * @return The index of the fragment. May be negative, if this fragment is not part
     * of this set.
     */
    private int findIndex(final String fragment) {
        // Binary search over fixed-width slices. When not found it returns -(insertion point + 1),
        // always negative.
        int low = 0;
        int high = this.size - 1;
        while (low <= high) {
            // The unsigned shift halves the sum correctly even if it overflowed past
            // Integer.MAX_VALUE.
            int mid = (low + high) >>> 1;
            int offset = mid * this.length;
            String midVal = this.fragments.substring(offset, offset + this.length);
            int cmp = midVal.compareTo(fragment);
            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }
        return -(low + 1);  // key not found.
    }

    /**
     * Iterates over all fragments in this set.
     */
    @Override
    public Iterator<String> iterator() {
        return new FragmentsIterator(this.fragments, this.length);
    }

    /**
     * Iterator for all fragments inside this set.
     */
    private static final class FragmentsIterator implements Iterator<String> {

        private final String fragments;
        private final int size;
        private final int length;
        private int i;

        private FragmentsIterator(final String fragments, final int length) {
            this.fragments = fragments;
            // Fragment count is derived from the string: 12 chars of length 3 give 4.
            this.size = fragments.length() / length;
            this.length = length;
            this.i = 0;
        }

        @Override
        public boolean hasNext() {
            return this.i < this.size;
        }

        @Override
        public String next() {
            String result;
            if (this.hasNext()) {
                int offset = this.i * this.length;
                this.i++;
                result = this.fragments.substring(offset, offset + this.length);
            } else {
                throw new NoSuchElementException();
            }
            return result;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
