package de.dorrevia.mtext.tonic.spell.storage;

/**
 * A factory to create storages.
 */
public interface StorageFactory {
    /**
     * Creates a <b>new</b> instance of a storage.
     *
     * @return a storage without any data
     */
    Storage create();
}
