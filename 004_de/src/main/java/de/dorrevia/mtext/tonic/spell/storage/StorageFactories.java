package de.dorrevia.mtext.tonic.spell.storage;

import de.dorrevia.mtext.tonic.spell.storage.trie.binary.ByteArrayTrieAdaptiveStorage;
import de.dorrevia.mtext.tonic.spell.storage.trie.object.TrieOptimizerImpl;
import de.dorrevia.mtext.tonic.spell.storage.trie.object.TrieStorage;

/**
 * Some default storage factories.
 */
public class StorageFactories {

    /**
     * Dummy means that a {@link DummyStorage} implementation is used. The storage does not
     * store any words but tells in any case that the certain words were found. This ignores all
     * false positive results.
     *
     * @return a factory
     */
    public static StorageFactory dummyStorage() {
        // Each create call builds a new storage, so storages from one factory are never shared.
        return new StorageFactory() {
            @Override
            public Storage create() {
                // Keeps no words and reports every lookup as found.
                return new DummyStorage();
            }
        };
    }

    /**
     * Default means that <em>currently</em>
     * a {@link ByteArrayTrieAdaptiveStorage} implementation is used.
     *
     * @return a factory
     */
    public static StorageFactory defaultStorage() {
        // Delegates, so this and byteArrayTrieStorageOptimized create the same kind of storage.
        return byteArrayTrieStorageOptimized();
    }

    /**
     * A {@link TrieStorage} implementation.
     *
     * @return a factory
     */
    public static StorageFactory trieStorage() {
        return new StorageFactory() {
            @Override
            public Storage create() {
                return new TrieStorage();
            }
        };
    }

    /**
     * A {@link TrieStorage} implementation but with enabled optimization.
     *
     * @return a factory
     */
    public static StorageFactory trieStorageOptimized() {
        return new StorageFactory() {
            @Override
            public Storage create() {
                return new TrieStorage(new TrieOptimizerImpl());
            }
        };
    }

    /**
     * A {@link ByteArrayTrieAdaptiveStorage} implementation.
     *
     * @return a factory
     */
    public static StorageFactory byteArrayTrieStorage() {
        return new StorageFactory() {
            @Override
            public Storage create() {
                // Wraps a plain TrieStorage; the optimized variant differs only by the
                // TrieOptimizerImpl passed to the trie.
                return new ByteArrayTrieAdaptiveStorage(new TrieStorage());
            }
        };
    }

    /**
     * A {@link ByteArrayTrieAdaptiveStorage} implementation but using the optimization mentioned
     * for {@link #trieStorageOptimized()}.
     *
     * @return a factory
     */
    public static StorageFactory byteArrayTrieStorageOptimized() {
        return new StorageFactory() {
            @Override
            public Storage create() {
                return new ByteArrayTrieAdaptiveStorage(new TrieStorage(new TrieOptimizerImpl()));
            }
        };
    }
}
