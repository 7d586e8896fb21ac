package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceVersion;

/**
 * Implements a resource cache. Resources are cached using
 * {@link ResourceVersion} objects as keys.
 */
public class ResourceCache extends Cache<ResourceVersion, ResourceCacheEntry> {
    /**
     * Initial cache capacity.
     */
    private static final int INITIAL_CAPACITY = 64;

    /**
     * Assumend load factor.
     */
    private static final float LOAD_FACTOR = 0.75f;

    /**
     * Default resource size.
     */
    private static final long DEFAULT_RESOURCE_SIZE = 50L;

    /**
     * Default max cache size.
     */
    public static final int DEFAULT_CACHE_MAX_SIZE = 16 * 1024 * 1024;

    /**
     * Creates an instance with default maximum size.
     */
    public ResourceCache() {
        // The default cap is 16 * 1024 * 1024 = 16,777,216.
        this(DEFAULT_CACHE_MAX_SIZE);
    }

    /**
     * Creates an instance with given maximum size. Cache size is a parameter
     * used to decided, if it needed to shrink the cache.
     */
    public ResourceCache(long maxSize) {
        // maxSize is the limit against which the cache decides whether to shrink.
        super(INITIAL_CAPACITY, LOAD_FACTOR, maxSize, DEFAULT_RESOURCE_SIZE);
    }

    /**
     * Adds specified resource to the cache.
     *
     * @param version     The version of the resource.
     * @param content     The resource to add.
     * @param password    The password used to load the resource.
     */
    public void add(ResourceVersion version, IResource content, String password) {
        // The password is stored with the entry, so it can be read back through getPassword
        // together with the resource.
        add(version, new ResourceCacheEntry(content, password));
    }
}
