/*
 * Describes one object held in storage: its name, path, StoragePath and size.
 */
package de.dorrevia.moms.datastorage.api;

public interface StorageObject {

    String getName();

    String getPath();

    StoragePath getStoragePath();

    long getSize();
}
