package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;

/**
 * loadResource may return null instead of throwing when nothing is available, so callers must
 * check the result.
 */
public interface ResourceManager<K, V> {

    /**
     * Loads the resource for the given key.
     *
     * @param resourceId id of the resource to return
     *
     * @return loaded resource or <code>null</code> if none is available
     *
     * @throws ResourceLoaderException if the resolving fails.
     */
    V loadResource(K resourceId) throws ResourceLoaderException;

    /**
     * Removes resource behind given resource id, if it's present. Does nothing if there is no
     * registered resource for given resource id.
     *
     * @param key key
     */
    void removeResource(K key);

    /**
     * Registers a resource for the given resource id.
     *
     * @param key resource key
     * @param resource resource to be registered
     */
    void registerResource(K key, V resource);

    /**
     * Cleans up all resources associated to this document.
     */
    void cleanup();
}
