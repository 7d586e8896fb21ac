package de.dorrevia.mtext.format.statics;

import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.docstore.provider.DefaultResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.provider.TimestampResourceProvider;
import de.dorrevia.mtext.editor.model.DummyUserInformationProvider;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import java.util.Date;
import java.util.Objects;

import org.apache.xmlgraphics.image.loader.util.ImageUtil;
import org.apache.xmlgraphics.image.loader.util.URIUtil;

/**
 * Keeps one StaticSection per normalized URI and destination, and rebuilds a section when the
 * resource provider's global timestamp changes.
 */
public class StaticSectionRegistry {
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * A key for the StaticSectionRegistry cache.
     */
    private static class Key {
        private final String mURI;
        private final String mDestination;

        public Key(String uri, String destination) {
            mURI = uri;
            mDestination = destination;
        }

        /**
         * Both fields may be null; a null field hashes as 0 and equals only another null.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mDestination == null) ? 0 : mDestination.hashCode());
            result = prime * result + ((mURI == null) ? 0 : mURI.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            Key other = (Key) obj;
            if (mDestination == null) {
                if (other.mDestination != null)
                    return false;
            } else if (!mDestination.equals(other.mDestination))
                return false;
            if (mURI == null) {
                if (other.mURI != null)
                    return false;
            } else if (!mURI.equals(other.mURI))
                return false;
            return true;
        }

    }

    /**
     * The singleton instance of the static section registry.
     */
    private static final StaticSectionRegistry mInstance = new StaticSectionRegistry();

    /**
     * A cache from normalized URI and destination to the static section.
     */
    private final Cache<Key, StaticSection> mCache;

    /**
     * The user information provider.
     */
    private final DummyUserInformationProvider mUserInformationProvider = new DummyUserInformationProvider();

    /**
     * Private default constructor of StaticSectionRegistry. The class is a
     * singleton.
     */
    private StaticSectionRegistry() {
        int cacheSize;
        try {
            // Size comes from the M/TEXT context key StaticSectionCacheSize; if reading it fails,
            // the default of 1024 entries is used.
            cacheSize = SerieMContext.getInstance().getInteger(new String[] { "M/TEXT" }, "StaticSectionCacheSize", DEFAULT_CACHE_SIZE);
        } catch (ContextException e) {
            Debug.reportException("Error reading StaticSectionCacheSize", e);
            cacheSize = DEFAULT_CACHE_SIZE;
        }

        mCache = new Cache<Key, StaticSection>(cacheSize) {
            @Override
            protected void cacheEntryRemoved(Key name, StaticSection content) {
                super.cacheEntryRemoved(name, content);
                // An evicted section must drop its listeners, or it keeps reacting to changes
                // after leaving the cache.
                content.removeListeners();
            }
        };
    }

    /**
     * Retrieve the static section for a given URI and destination.
     * 
     * @param uri
     *            the static section URI
     * @param destination
     *            the destination of the static section
     * @param resourceProvider
     *            the resource provider supplying the global timestamp
     * @return the static section
     */
    public StaticSection getStaticSection(String uri, String destination, IResourceProvider resourceProvider) {
        Key key = generateKey(uri, destination);
        StaticSection section = mCache.find(key);

        Date globalTimestamp = getGlobalTimestamp(resourceProvider);

        // A null timestamp counts as equal to null, so providers with no timestamp reuse the
        // cached section indefinitely.
        if (section == null || !Objects.equals(globalTimestamp, section.getGlobalTimestamp())) {
            // The stale section is detached before being replaced, the same as on eviction.
            if (section != null) {
                section.removeListeners();
            }

            section = new StaticSection(this, uri, destination, globalTimestamp);
            mCache.add(key, section);
        }

        return section;
    }

    private Key generateKey(String uri, String destination) {
        return new Key(normalizeUri(uri), destination);
    }

    /**
     * Two URIs that differ only in the hash, globalTs or staticSectionGlobalTs parameters share
     * one cache entry. Freshness is decided by the global timestamp, not by these parameters.
     */
    private String normalizeUri(String uri) {
        uri = URIUtil.normalizeURI(uri);
        uri = ImageUtil.removeParameterFromURI(uri, "hash");
        uri = ImageUtil.removeParameterFromURI(uri, "globalTs");
        uri = ImageUtil.removeParameterFromURI(uri, "staticSectionGlobalTs");
        return uri;
    }

    /**
     * Get the user information provider.
     * 
     * @return the user information provider
     */
    public DocumentUserInformationProvider getUserInformation() {
        return mUserInformationProvider;
    }

    /**
     * Get the singleton instance of the static section registry.
     * 
     * @return the instance of the static section registry
     */
    public static StaticSectionRegistry getInstance() {
        return mInstance;
    }

    /**
     * Retrieve the global timestamp of a resource provider, this timestamp is
     * used to check whether all static sections should be updated or not.
     * 
     * @param resourceProvider
     *            the resource provider
     * @return the global timestamp
     */
    static Date getGlobalTimestamp(IResourceProvider resourceProvider) {
        IResourceProvider rp = resourceProvider;
        // Only decorators are inspected; the first timestamp-bearing provider in the chain wins.
        // Reaching a provider that is not a decorator ends the walk with null.
        while (rp instanceof ResourceProviderDecorator) {
            if (rp instanceof TimestampResourceProvider) {
                return ((TimestampResourceProvider) rp).getTimestamp();
            }

            if (rp instanceof DefaultResourceProvider) {
                return ((DefaultResourceProvider) rp).getTimestamp();
            }

            rp = ((ResourceProviderDecorator) rp).getDecorated();
        }

        return null;
    }

    void remove(StaticSection staticSection) {
        // The key is rebuilt from the section's own URI through the same normalization, so it
        // matches the key the section was stored under.
        Key key = generateKey(staticSection.getURI(), staticSection.getDestination());
        mCache.remove(key);
        staticSection.removeListeners();
    }
}
