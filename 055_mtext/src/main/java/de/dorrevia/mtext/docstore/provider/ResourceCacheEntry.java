package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.IResource;

/**
 * Stores a resource and it's password in a cache.
 */
public class ResourceCacheEntry implements Cache.ISizedContent {
    /**
     * The cached resource.
     */
    private final IResource mResource;

    /**
     * The password used at caching time.
     */
    private final String mPassword;

    /**
     * Creates an instance.
     */
    protected ResourceCacheEntry(IResource resource, String password) {
        // The constructor is protected, so entries come from this package or subclasses, as in
        // ResourceCache.add.
        mResource = resource;
        mPassword = password;
    }

    /**
     * @returns Returns the value of attribute resource.
     */
    public IResource getResource() {
        return mResource;
    }

    /**
     * @returns Returns the password used to create the cache entry.
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * Size of entry as reported by the resource, -1 if the resource does not
     * report a size.
     */
    @Override
    public long getSize() {
        // Only resources that implement ISizedContent report a size. For any other resource the
        // result is -1.
        if (mResource instanceof Cache.ISizedContent) {
            return ((Cache.ISizedContent) mResource).getSize();
        }
        return -1;
    }
}
