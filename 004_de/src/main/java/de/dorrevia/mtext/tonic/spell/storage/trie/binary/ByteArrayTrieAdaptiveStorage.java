package de.dorrevia.mtext.tonic.spell.storage.trie.binary;

import de.dorrevia.mtext.tonic.spell.Marker;
import de.dorrevia.mtext.tonic.spell.storage.EditDistanceConsumer;
import de.dorrevia.mtext.tonic.spell.storage.FindResult;
import de.dorrevia.mtext.tonic.spell.storage.MappingConfig;
import de.dorrevia.mtext.tonic.spell.storage.Storage;
import de.dorrevia.mtext.tonic.spell.storage.trie.object.TrieStorage;

import java.util.Iterator;
import java.util.Set;

/**
 * Adaptive storage as core wrapper that reflects common storage API and has
 * TrieStorage inside.  It converts data from TrieStorage right after that storage
 * will be committed.
 */
public class ByteArrayTrieAdaptiveStorage implements Storage {

    /**
     * Starts as a mutable TrieStorage and is replaced by a read-only ByteArrayTrieStorage on the
     * first commit.
     */
    private Storage mStorage;

    public ByteArrayTrieAdaptiveStorage() {
        this(new TrieStorage());
    }

    public ByteArrayTrieAdaptiveStorage(TrieStorage storage) {
        this.mStorage = storage;
    }

    // Custom methods

    /**
     * Obtain current inner storage which can be different inside ByteArrayTrieAdaptiveStorage
     * during lifetime in order to optimize memory consumption compared to TrieStorage.
     *
     * @return inner storage
     */
    public Storage getInnerStorage() {
        // Do not hold on to the result across commit, because commit replaces it.
        return mStorage;
    }

    // Storage methods

    @Override
    public void add(String word) {
        mStorage.add(word);
    }

    @Override
    public void add(String word, Set<Marker> markers) {
        // After commit this throws UnsupportedOperationException, since the inner storage is then
        // read-only.
        mStorage.add(word, markers);
    }

    @Override
    public boolean contains(String word) {
        return mStorage.contains(word);
    }

    @Override
    public boolean containsIgnoreCase(String word) {
        return mStorage.containsIgnoreCase(word);
    }

    @Override
    public boolean containsWithMapping(String word, MappingConfig mappingConfig) {
        return mStorage.containsWithMapping(word, mappingConfig);
    }

    @Override
    public FindResult find(String word) {
        return mStorage.find(word);
    }

    @Override
    public Iterable<FindResult> findIgnoreCase(String word) {
        return mStorage.findIgnoreCase(word);
    }

    @Override
    public Iterable<FindResult> findWithMapping(String word, MappingConfig mappingConfig) {
        return mStorage.findWithMapping(word, mappingConfig);
    }

    @Override
    public void nearest(String word, int maxDiff, boolean ignoreCase, EditDistanceConsumer consumer) {
        mStorage.nearest(word, maxDiff, ignoreCase, consumer);
    }

    @Override
    public int size() {
        return mStorage.size();
    }

    @Override
    public void commit() {
        // The trie is committed before conversion so the byte array is built from its committed
        // state. Later commits find a ByteArrayTrieStorage and do nothing.
        if (mStorage instanceof TrieStorage) {
            mStorage.commit();
            mStorage = new ByteArrayTrieStorage((TrieStorage) mStorage);
        }
    }

    @Override
    public Iterator<FindResult> iterator() {
        return mStorage.iterator();
    }
}
