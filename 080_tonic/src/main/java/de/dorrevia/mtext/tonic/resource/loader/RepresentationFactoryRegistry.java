/*
 * Process-wide map from representation key to the factory that builds that representation,
 * consulted by Resource whenever a representation is not cached.
 */
package de.dorrevia.mtext.tonic.resource.loader;

import java.util.HashMap;
import java.util.Map;

public class RepresentationFactoryRegistry {

    private static final RepresentationFactoryRegistry INSTANCE = new RepresentationFactoryRegistry();

    private final Map<Resource.RepresentationKey<?>, RepresentationFactory<?>> mFactories = new HashMap<>();

    /**
     * A second factory registered for the same key replaces the first. RepresentationKey does not
     * override equals or hashCode, so lookups only match the same key instance.
     */
    public <T> void register(RepresentationFactory<T> factory) {
        Resource.RepresentationKey<T> key = factory.getKey();
        mFactories.put(key, factory);
    }

    /**
     * Returns null for an unregistered key; Resource turns that into a ResourceLoaderException.
     */
    public <T> RepresentationFactory<T> getFactory(Resource.RepresentationKey<T> key) {
        //noinspection unchecked
        return (RepresentationFactory<T>)mFactories.get(key);
    }

    public static RepresentationFactoryRegistry getInstance() {
        return INSTANCE;
    }
}
