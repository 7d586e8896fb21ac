/*
 * Holds the key, preferred flag and cacheable flag that a representation factory reports, leaving
 * only createRepresentation to subclasses. Resource reads the two flags to decide whether a built
 * representation is cached and whether it clears the other cached representations first.
 */
package de.dorrevia.mtext.tonic.resource.loader;

public abstract class AbstractRepresentationFactory<T> implements RepresentationFactory<T> {

    private final Resource.RepresentationKey<T> mKey;
    private final boolean mPreferred;
    private final boolean mCacheable;

    protected AbstractRepresentationFactory(Resource.RepresentationKey<T> key, boolean preferred, boolean cacheable) {
        mKey = key;
        mPreferred = preferred;
        mCacheable = cacheable;
    }

    public Resource.RepresentationKey getKey() {
        return mKey;
    }

    public boolean isPreferred() {
        return mPreferred;
    }

    public boolean isCacheable() {
        return mCacheable;
    }
}
