package de.dorrevia.mtext.tonic.spell.storage.trie.binary;

import de.dorrevia.mtext.tonic.spell.Marker;
import de.dorrevia.mtext.tonic.spell.storage.trie.AbstractTrieStorage;
import de.dorrevia.mtext.tonic.spell.storage.trie.object.TrieStorage;

import java.util.Set;

/**
 * Read-only dictionary Trie storage implementation based on a single byte array. It is
 * initialized either from an object-based TrieStorage or from an existing ByteArray.<br><br>
 *
 * Nodes are laid out in depth-first order. Each node is:
 * <pre>
 * +-------+-------+--------+----------+
 * | value | flags | # of   | children |
 * | (1 b) | (1 b) | chld   | addresses|
 * |       |       | (1 b)  |          |
 * +-------+-------+--------+----------+
 * </pre>
 * Value is an index into the dictionary charset. Children count contains value 0..255.
 * Every child address has the same size (1 to 4 bytes), chosen as small as the content allows.
 */
public class ByteArrayTrieStorage extends AbstractTrieStorage<Integer> {

    private final ByteArrayTrieController mController;

    /**
     * The TrieStorage's size is stored in the header as the word count.
     */
    public ByteArrayTrieStorage(TrieStorage storage) {
        this(new ByteArrayTrieController(storage.getRoot(), storage.size()));
    }

    /**
     * No checks are made; the array must have come from getArray of a storage built this way.
     */
    public ByteArrayTrieStorage(ByteArray byteArray) {
        this(new ByteArrayTrieController(byteArray));
    }

    private ByteArrayTrieStorage(ByteArrayTrieController controller) {
        super(new ByteArrayTrieApi(controller));
        this.mController = controller;
    }

    // Operations that change the state

    @Override
    public void add(String word, Set<Marker> markers) {
        // The byte layout has no free space, so the storage cannot grow after it is built.
        throw new UnsupportedOperationException();
    }

    @Override
    public int size() {
        // Read from the field loaded from the header, not counted by walking the trie.
        return mController.getWordCount();
    }

    @Override
    public void commit() {
        // Nothing to commit: the storage is read-only
    }

    // Custom methods

    public ByteArray getArray() {
        // Returns the backing array itself: writing to it changes this trie. It can be passed to
        // the ByteArray constructor to rebuild the storage.
        return mController.getArray();
    }
}
