package de.dorrevia.mspell.impl;

import de.dorrevia.mspell.MSpellException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * This class is used to implement a fragment set with a minimal memory footprint. All words
 * (i.e. trigrams/quadgrams) and percentages are stored in compressed chunks of at most CHUNK_SIZE entries.
 * Every word is stored as the part that differs from the previous word of its chunk.
 * A word is looked up by a binary search over the first words of the chunks, followed by a
 * linear search within the chunk found.
 */
public final class CompressedFragmentSet implements FragmentSet {
    /**
     * A chunk size of 128 bounds the linear scan within a chunk to 128 entries.
     */
    private static final int CHUNK_SIZE = 128;

    private List<CompressedFragmentEntries> list;
    private final int fragmentLength;
    private final int size;

    /**
     * Constructor.
     *
     * @param fragmentsItem the fragment item with all fragments.
     * @throws MSpellException if the fragment set could not be created.
     */
    CompressedFragmentSet(FragmentsItem fragmentsItem) throws MSpellException {
        fragmentLength = fragmentsItem.getLength();
        size = fragmentsItem.getNumberOfFragments();
        list = new ArrayList<>(size / CHUNK_SIZE + 1);
        try {
            Iterator<Entry> it = fragmentsItem.iterator();
            List<Entry> chunkList = new ArrayList<>(CHUNK_SIZE);
            while (it.hasNext()) {
                Entry entry = it.next();
                chunkList.add(entry);
                // Chunks are filled in iteration order. Binary search over first words and front
                // coding both require the fragments sorted ascending.
                if (chunkList.size() == CHUNK_SIZE) {
                    list.add(new CompressedFragmentEntries(chunkList, fragmentLength));
                    chunkList.clear();
                }
            }
            // Only a non-empty remainder becomes a chunk, because CompressedFragmentEntries
            // rejects an empty list. A set with no fragments has no chunks.
            if (!chunkList.isEmpty()) {
                list.add(new CompressedFragmentEntries(chunkList, fragmentLength));
            }
        } catch (IOException ex) {
            throw new MSpellException(ex);
        }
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
    public boolean contains(String word) throws MSpellException {
        int index = binarySearch(word);
        if (index >= 0) {
            return true;
        } else {
            // This gives the chunk before the insertion point, which is the last chunk whose first
            // word sorts before the key. Example: -3 gives chunk 1. A negative result means the
            // key sorts before every stored word.
            index = (-1 * index) - 2;
            if (index < 0) {
                return false;
            } else {
                CompressedFragmentEntries compressedEntries = list.get(index);
                return compressedEntries.contains(word);
            }
        }
    }

    @Override
    public byte[] getPercentages(String word) throws MSpellException {
        int index = binarySearch(word);
        // The key equals the first word of this chunk.
        if (index >= 0) {
            CompressedFragmentEntries compressedEntries = list.get(index);
            return compressedEntries.getPercentages(word);
        } else {
            index = (-1 * index) - 2;
            if (index < 0) {
                return null;
            } else {
                CompressedFragmentEntries compressedEntries = list.get(index);
                return compressedEntries.getPercentages(word);
            }
        }
    }

    @Override
    public void close() {
        list = null;
    }

    @Override
    public Iterator<String> iterator() {
        return new WordIterator();
    }

    /**
     * Searches the first words of the chunks for the given word. Returns the index of the chunk starting with the key,
     * or -(insertion point + 1) if no chunk starts with the key.
     */
    private int binarySearch(String key) throws MSpellException {
        int low = 0;
        int high = list.size() - 1;

        while (low <= high) {
            int mid = (low + high) >>> 1;
            CompressedFragmentEntries compressedEntries = list.get(mid);
            // Each probe decodes the first word of a chunk, which costs about log2(number of
            // chunks) decodes per lookup.
            String word = compressedEntries.getFirstWord();
            int compareResult = word.compareTo(key);

            if (compareResult < 0) {
                low = mid + 1;
            } else if (compareResult > 0) {
                high = mid - 1;
            } else {
                return mid; // key found
            }
        }
        return -(low + 1);  // key not found.
    }


    private final class WordIterator implements Iterator<String> {
        private int i = 0;
        private Iterator<String> chunkIterator = null;

        @Override
        public boolean hasNext() {
            // Moves to the next chunk only when the current one is exhausted, so repeated hasNext
            // calls skip nothing. Chunks are never empty, so a further chunk always means another
            // word.
            if (chunkIterator != null && chunkIterator.hasNext()) {
                return true;
            } else {
                if (i < list.size()) {
                    chunkIterator = list.get(i).iterator();
                    i++;
                    return chunkIterator.hasNext();
                } else {
                    return false;
                }
            }
        }

        @Override
        public String next() {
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

}
