/*
 * Holds the representations derived from one named document in a small cache keyed by typed
 * RepresentationKeys. getRepresentation first reads the cache without a lock. It then looks again
 * under the instance lock and, on a miss, asks the registered factory to build the value. The
 * factory can fetch other representations of the same resource through a callback that does not
 * cache them. A key flagged for relative references may store a per-base wrapper instead of one
 * value, so that key can yield different objects depending on the current base folder.
 */
package de.dorrevia.mtext.tonic.resource.loader;

import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.util.ArrayList;
import java.util.List;

public final class Resource {
    private final DocumentName  mName;
    /**
     * Every entry reports a content size of 1 to the cache, whatever the representation is.
     */
    private final Cache<RepresentationKey<?>,Object> mRepresentations = new Cache<RepresentationKey<?>,Object>(5) {
        @Override
        protected long getContentSize(Object content) {
            return 1;
        }
    };

    public static final RepresentationKey<String> CONTENT = new RepresentationKey<String>("content");

    /**
     * Implemented by representations whose result depends on the base folder: the hash groups
     * candidates, and hasSameReferencesAs decides whether two of them resolve identically.
     */
    public interface SupportsRelativeReferences {
        Integer resolvedRelativeReferencesHashCode() throws ResourceLoadPendingException;
        boolean hasSameReferencesAs(SupportsRelativeReferences other);
    }

    public Resource(DocumentName name) {
        mName = name;
    }

    public Resource(DocumentName name, String content) {
        this(name);
        putRepresentation(CONTENT, content);
    }

    public DocumentName getName() {
        return mName;
    }

    public boolean hasRepresentation(RepresentationKey<?> key) {
        return mRepresentations.containsKey(key);
    }

    public <X> X getRepresentation(RepresentationKey<X> key) throws ResourceLoaderException {
        return getRepresentation(key, true);
    }

    /**
     * cacheResult is false for nested lookups made by a factory, so intermediate representations
     * are built on demand without being stored.
     */
    private <X> X getRepresentation(RepresentationKey<X> key, boolean cacheResult) throws ResourceLoaderException {
        // First look into the cache without locking...
        X resourceRepresentation = findCachedRepresentation(key);

        if (resourceRepresentation == null) {
            synchronized (this) {
                // ...and check again after locking in order not to create and register the representation twice.
                resourceRepresentation = findCachedRepresentation(key);
                if (resourceRepresentation == null) {
                    // Throws when no factory is registered for the key. The instance lock is
                    // reentrant, so the nested callback below can lock again on the same thread.
                    final RepresentationFactory<X> factory = RepresentationFactoryRegistry.getInstance().getFactory(key);
                    if (factory == null) {
                        throw new ResourceLoaderException("No representation factory registered for requested resource representation: " + key);
                    }

                    resourceRepresentation = factory.createRepresentation(mName, new RepresentationFactory.ResourceRepresentations() {
                        @Override
                        public <R> R getRepresentation(RepresentationKey<R> otherRepresentationKey) throws ResourceLoaderException {
                            return Resource.this.getRepresentation(otherRepresentationKey, false);
                        }
                    });
                    if (cacheResult) {
                        if (factory.isCacheable()) {
                            // The clearing also drops CONTENT. Keys flagged for relative
                            // references skip it, so existing entries, including this key's
                            // wrapper that holds other bases, are kept.
                            if (factory.isPreferred() && !key.supportsRelativeReferences()) {
                                // A preferred representation replaces the others, so all cached representations are
                                // cleared first.
                                removeAllRepresentations();
                            }
                            putRepresentationWithRelativeReferences(key, resourceRepresentation);
                        }
                    }
                }
            }
        }
        return resourceRepresentation;
    }

    private <X> X findCachedRepresentation(RepresentationKey<X> key) {
        final Object result = mRepresentations.find(key);
        // A wrapper is unwrapped for the current base and gives null when no entry matches that
        // base, which makes the caller build the representation again.
        if (result instanceof RelativeReferencesRepresentation) {
            return (X)((RelativeReferencesRepresentation<?>)result).get();
        }
        return (X)result;
    }

    public <X> void putRepresentation(RepresentationKey<X> key, X representation) {
        mRepresentations.add(key, representation);
    }

    public <X> void putRepresentationWithRelativeReferences(RepresentationKey<X> key, X representation) throws ResourceLoadPendingException {
        // Only a flagged key, a value implementing SupportsRelativeReferences and a non-null hash
        // together go into the per-base wrapper; anything else replaces the plain cache entry.
        // Computing the hash may throw ResourceLoadPendingException before anything is stored.
        if (key.supportsRelativeReferences() && (representation instanceof SupportsRelativeReferences)) {
            final Integer hashCode = ((SupportsRelativeReferences)representation).resolvedRelativeReferencesHashCode();
            if (hashCode != null) {
                RelativeReferencesRepresentation<SupportsRelativeReferences> representations = (RelativeReferencesRepresentation<SupportsRelativeReferences>)mRepresentations.find(key);
                if (representations == null) {
                    representations = new RelativeReferencesRepresentation<>();
                    mRepresentations.add(key, representations);
                }
                representations.add((SupportsRelativeReferences)representation, hashCode);
                return;
            }
        }
        mRepresentations.add(key, representation);
    }

    private void removeAllRepresentations() {
        mRepresentations.clear();
    }

    public static class RepresentationKey<T> {
        private final String  mKey;
        private final boolean mSupportsRelativeReferences;

        public String getKey() {
            return mKey;
        }

        public RepresentationKey(String key) {
            this(key, false);
        }

        public RepresentationKey(String key, boolean supportsRelativeReferences) {
            mKey = key;
            mSupportsRelativeReferences = supportsRelativeReferences;
        }

        @Override
        public String toString() {
            return mKey;
        }

        public boolean supportsRelativeReferences() {
            return mSupportsRelativeReferences;
        }
    }

    /**
     * Keeps two caches: base folder to Info, and reference hash to a bucket of representations
     * whose references differ. Info records the hash, the bucket and the position, so get finds
     * the representation for a base in two lookups.
     */
    private static class RelativeReferencesRepresentation<T extends SupportsRelativeReferences> {
        private static class Info {
            Integer mHashCode;
            int     mIndex;
            List<?> mList;

            Info(Integer hashCode, int index) {
                mHashCode = hashCode;
                mIndex = index;
            }
        }
        private final Cache<FolderName,Info> mResolvedRelativeReferencesHashCodes = new Cache<>(4096);
        private final Cache<Integer,List<T>> mRepresentations = new Cache<>(100);

        public T get() {
            FolderName base = currentBase();
            Info info = mResolvedRelativeReferencesHashCodes.find(base);
            if (info == null) {
                return null;
            }
            // The base mapping stores the bucket's hash, the bucket itself and the element's position in it.
            List<T> list = mRepresentations.find(info.mHashCode);
            // The identity check rejects a bucket that was evicted and recreated under the same
            // hash, because the stored index may not fit the new list.
            if (list == null || list != info.mList) {
                return null;
            }
            return list.get(info.mIndex);
        }

        private FolderName currentBase() {
            // The base from the context is reduced with resolveFragmentName, and a null base is
            // used as a key unchanged.
            FolderName base = BaseContext.checkBase(null);
            if (base != null) {
                base = base.resolveFragmentName();
            }
            return base;
        }

        public void add(T representation, Integer resolvedRelativeReferencesHashCode) {
            FolderName base = currentBase();

            List<T> list = mRepresentations.find(resolvedRelativeReferencesHashCode);
            int index = 0;
            if (list != null) {
                boolean foundSame = false;
                // index ends at the matching element or, if none matches, at the list size, which
                // is where the new element is appended. With bucket [A], a B that does not match A
                // gets index 1 and the bucket becomes [A, B]; a C matching A gets index 0 and is
                // not added.
                for (T cached : list) {
                    if (cached.hasSameReferencesAs(representation)) {
                        foundSame = true;
                        break;
                    }
                    index++;
                }
                if (!foundSame) {
                    list.add(representation);
                }
            } else {
                list = new ArrayList<>(1);
                mRepresentations.add(resolvedRelativeReferencesHashCode, list);
                list.add(representation);
            }

            Info info = new Info(resolvedRelativeReferencesHashCode, index);
            info.mList = list;
            // The base now points at this entry and replaces whatever it mapped to before, so
            // several bases can share one element.
            mResolvedRelativeReferencesHashCodes.add(base, info);
        }
    }
}
