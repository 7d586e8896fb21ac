package de.dorrevia.moms.datastorage.api;

import de.dorrevia.moms.datastorage.api.accessoptions.GetObjectsOptions;
import de.dorrevia.moms.datastorage.api.exceptions.DataStorageAccessException;

import jakarta.annotation.Nonnull;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Collection;

/**
 * Common access to file system and cloud stores. It extends AutoCloseable so callers can use
 * try-with-resources. close() keeps the AutoCloseable signature and may throw any Exception, not
 * only DataStorageAccessException.
 */
public interface DataStorageAccess extends AutoCloseable {

    /**
     * Get an InputStream from the source.
     *
     * @param source The source from where the input stream should be read.
     * @return A valid InputStream if no exception was thrown.
     * @throws DataStorageAccessException Any error that occurs while opening the InputStream.
     */
    InputStream getInputStream(@Nonnull StoragePath source) throws DataStorageAccessException;

    /**
     * Get an OutputStream for the target to write data into.
     *
     * @param target The target where the data should be written into.
     * @return A valid OutputStream if no exception was thrown.
     * @throws DataStorageAccessException If the OutputStream cannot be opened.
     */
    OutputStream getOutputStream(@Nonnull StoragePath target) throws DataStorageAccessException;

    /**
     * Get an OutputStream for the target to write data into.
     *
     * @param target The target where the data should be written into.
     * @param append If data should be appended to an already existing target object or not.
     * @return A valid OutputStream if no exception was thrown.
     * @throws DataStorageAccessException If the target object already exists and cannot be appended to or if the target is invalid.
     */
    OutputStream getOutputStream(@Nonnull StoragePath target, boolean append) throws DataStorageAccessException;

    /**
     * Checks if target exists.
     *
     * @param target The target to test against an existing object.
     * @return True if target exists, otherwise false.
     * @throws DataStorageAccessException If an error occurs while checking the given target if it exists.
     */
    boolean exists(@Nonnull StoragePath target) throws DataStorageAccessException;

    /**
     * Get an object from the data storage.
     *
     * @param source The source of the object.
     * @return The storage object for the given source.
     * @throws DataStorageAccessException If an error occurs accessing the source.
     */
    StorageObject getObject(@Nonnull StoragePath source) throws DataStorageAccessException;

    /**
     * Lists with default options: currentDirectoryOnly is false and no filter pattern is set. A
     * new options object is built on each call because a builder hands out its one mutable
     * instance, so sharing it between calls would share later changes too.
     */
    default Collection<? extends StorageObject> getObjects(@Nonnull StoragePath source) throws DataStorageAccessException {
        return getObjects(source, GetObjectsOptions.builder().build());
    }

    /**
     * Resolves source to a java.net.URI. Only DataStorageAccessException is declared, so an
     * implementation must wrap any checked error from building the URI in that type.
     */
    URI getObjectURI(@Nonnull StoragePath source) throws DataStorageAccessException;

    /**
     * Get objects from a source. For file systems this would be the child directories and child files.
     *
     * @param source Source to get the objects from.
     * @param options Options for getting the objects. 
     * @return The objects or an empty collection if no objects for the given source could be found.
     * @throws DataStorageAccessException If an error occurs accessing the source.
     */
    Collection<? extends StorageObject> getObjects(@Nonnull StoragePath source, GetObjectsOptions options) throws DataStorageAccessException;

    /**
     * Renames source with the target name. The paths must have the same parent. Source and target
     * must be located on the same storage system. If a target directory is provided source
     * will be moved into this directory.
     *
     * @param source Content of source to move to.
     * @param target Source or target path will be moved to.
     * @throws DataStorageAccessException If rename or move not be processed.
     */
    void rename(@Nonnull StoragePath source, @Nonnull StoragePath target) throws DataStorageAccessException;

    /**
     * Moves the content of source to target. If target is a directory the source content will be moved into this directory.
     * Underlying storage system can be different.
     *
     * @param source Content of source to move to.
     * @param target Source or target path will be moved to.
     * @throws DataStorageAccessException If copy or move not be processed.
     */
    void move(@Nonnull StoragePath source, @Nonnull StoragePath target) throws DataStorageAccessException;

    /**
     * Copy source to target. If target is a directory the source will be copied into this directory.
     * Underlying storage system can be different.
     *
     * @param source The source to read from.
     * @param target The target to copy to.
     * @throws DataStorageAccessException If the copy process failed.
     */
    void copy(@Nonnull StoragePath source, @Nonnull StoragePath target) throws DataStorageAccessException;

    /**
     * Delete the object from source path if it exists. If path is a directory all contents from this directory will be delete as well.
     *
     * @param source The source to delete.
     * @throws DataStorageAccessException If deleting source failed.
     */
    void delete(@Nonnull StoragePath source) throws DataStorageAccessException;
}
