package de.dorrevia.mtext.tonic.resource;

/**
 * In AbstractResourceLoadingService, allResourcesLoaded follows whichever load or failure empties
 * the pending set.
 */
public interface ResourceLoadListener<K, V> {
    /**
     * This event is fired whenever a resource was fetched
     *
     * @param key resource key
     * @param resource loaded resource
     */
    void resourceLoaded(K key, V resource);

    /**
     * This event is fired whenever a resource could not be loaded
     *
     * @param key resource key
     */
    void resourceLoadFailed(K key);

    /**
     * Fired when all enqueued resources have been fetched
     */
    void allResourcesLoaded();
}
