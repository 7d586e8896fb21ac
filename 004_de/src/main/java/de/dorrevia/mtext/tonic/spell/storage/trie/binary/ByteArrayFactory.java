/*
 * Hands out ByteArray instances backed by a new zero-filled byte array of the requested size.
 */
package de.dorrevia.mtext.tonic.spell.storage.trie.binary;

/**
 * Factory for ByteArray.
 */
public class ByteArrayFactory {

    private ByteArrayFactory() {
    }

    public static ByteArray create(int size) {
        return new ByteArrayImpl(size);
    }
}
