/*
 * Holds one named resource and a small cache of its representations, each stored under a
 * RepresentationKey. getRepresentation returns a cached value or builds one through the factory
 * registered for the key, letting that factory read other representations of the same resource
 * without caching them. Values whose key supports relative references are filed per
 * resolved-references hash and per current base folder, so the same resource can yield different
 * values depending on the base taken from BaseContext. Building a preferred representation clears
 * everything else cached.
 */
package de.dorrevia.mtext.tonic.resource.loader;

import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;

import java.util.ArrayList;
import java.util.List;

public final class Resource {

    /**
     * Equality is object identity, so callers must reuse the same instance, such as CONTENT, to
     * hit both the cache and the factory registry.
     */
    public static class RepresentationKey<T> {

        private final String mKey;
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

        public String toString() {
            return mKey;
        }

        public boolean supportsRelativeReferences() {
            return mSupportsRelativeReferences;
        }
    }

    /**
     * Key for the raw string content, the representation seeded by the two-argument constructor.
     */
    public static final RepresentationKey<String> CONTENT = new RepresentationKey<>("content");

    private final DocumentName mName;

    /**
     * Each entry counts as size 1 toward the capacity of 5 given to Cache, whatever the
     * representation holds.
     */
    private final Cache<RepresentationKey<?>, Object> mRepresentations = new Cache<RepresentationKey<?>, Object>(5) {

        @Override
        protected long getContentSize(Object content) {
            return 1;
        }
    };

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

    /**
     * Checks the raw cache entry, so for a relative-references key it reports true even when
     * nothing is stored for the current base and getRepresentation would build anew.
     */
    public boolean hasRepresentation(RepresentationKey<?> key) {
        return mRepresentations.containsKey(key);
    }

    /**
     * Public entry point that stores what it builds, unlike the nested lookups a factory makes
     * through its callback.
     */
    public <T> T getRepresentation(Resource.RepresentationKey<T> key) throws ResourceLoaderException {
        return getRepresentation(key, true);
    }

    /**
     * Double-checked lookup: the first check runs without a lock, and the second, under this
     * resource's monitor, keeps two threads from building the same representation twice.
     */
    private <T> T getRepresentation(Resource.RepresentationKey<T> key, boolean cacheResult) throws ResourceLoaderException {

        T resourceRepresentation = findCachedRepresentation(key);

        if (resourceRepresentation == null) {
            synchronized (this) {
                resourceRepresentation = findCachedRepresentation(key);

                if (resourceRepresentation == null) {
                    RepresentationFactory<T> factory = RepresentationFactoryRegistry.getInstance().getFactory(key);

                    if (factory == null) {
                        throw new ResourceLoaderException(
                                "No representation factory registered for requested resource representation: " + key);
                    }

                    // The callback passes cacheResult false, so representations a factory requests
                    // are returned from the cache when present but, if built during this call, are
                    // not stored.
                    resourceRepresentation = factory.createRepresentation(mName, new RepresentationFactory.ResourceRepresentations() {

                        @Override
                        public <X> X getRepresentation(RepresentationKey<X> otherRepresentationKey) throws ResourceLoaderException {
                            return Resource.this.getRepresentation(otherRepresentationKey, false);
                        }
                    });

                    // Non-cacheable factories and nested requests leave the cache untouched, so
                    // their result is built again on the next call.
                    if (cacheResult && factory.isCacheable()) {
                        if (factory.isPreferred() && !key.supportsRelativeReferences()) {
                            // A preferred representation replaces all other cached representations
                            removeAllRepresentations();
                        }
                        putRepresentationWithRelativeReferences(key, resourceRepresentation);
                    }
                }
            }
        }

        return resourceRepresentation;
    }

    /**
     * Unwraps a RelativeReferencesRepresentation to the entry for the current base, which can be
     * null and then counts as a miss even though the key is present.
     */
    private <T> T findCachedRepresentation(RepresentationKey<T> key) {
        // noinspection unchecked
        Object result = mRepresentations.find(key);
        if (result instanceof RelativeReferencesRepresentation) {
            return (T)((RelativeReferencesRepresentation<?>)result).get();
        } else {
            return (T)result;
        }
    }

    /**
     * Stores the value as is, with no relative-reference wrapping and no clearing by preferred
     * keys.
     */
    public <T> void putRepresentation(Resource.RepresentationKey<T> key, T representation) {
        mRepresentations.add(key, representation);
    }

    /**
     * Only when the key allows relative references and the value implements
     * SupportsRelativeReferences with a non-null hash is the value filed per hash and base; every
     * other case stores it directly. Computing the hash may throw ResourceLoadPendingException,
     * which propagates to the caller.
     */
    public <T> void putRepresentationWithRelativeReferences(RepresentationKey<T> key, T representation) throws ResourceLoadPendingException {
        if (key.supportsRelativeReferences() && representation instanceof SupportsRelativeReferences) {
            Integer hashCode = ((SupportsRelativeReferences)representation).resolvedRelativeReferencesHashCode();
            if (hashCode != null) {
                // Precondition: anything already stored under this key is a wrapper created here;
                // a value stored directly under the same key would fail this cast.
                @SuppressWarnings("unchecked")
                RelativeReferencesRepresentation<SupportsRelativeReferences> r =
                        (RelativeReferencesRepresentation<SupportsRelativeReferences>) mRepresentations.find(key);
                if (r == null) {
                    r = new RelativeReferencesRepresentation<>();
                    mRepresentations.add(key, r);
                }
                r.add((SupportsRelativeReferences)representation, hashCode);
            } else {
                mRepresentations.add(key, representation);
            }
        } else {
            mRepresentations.add(key, representation);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void removeAllRepresentations() {
        mRepresentations.clear();
    }

    /**
     * Groups representations by resolved-references hash and remembers, for each base folder,
     * which hash list and index it was given. Entries in one list are told apart with
     * hasSameReferencesAs, so bases whose references match share one object.
     */
    private static class RelativeReferencesRepresentation<T extends SupportsRelativeReferences> {

        /**
         * Points a base folder at one list entry; mList keeps the exact list instance so a list
         * rebuilt after eviction is not taken for the one the index referred to.
         */
        private static class Info {
            Integer mHashCode;
            int mIndex;
            List<?> mList;

            Info(Integer hashCode, int index) {
                mHashCode = hashCode;
                mIndex = index;
            }
        }

        private final Cache<FolderName, Info> mResolvedRelativeReferencesHashCodes = new Cache<>(4096);

        private final Cache<Integer, List<T>> mRepresentations = new Cache<>(100);

        /**
         * Returns null when the current base has no entry or its list was evicted from the cache,
         * even when a new list was built since under the same hash.
         */
        public T get() {
            FolderName base = currentBase();

            Info representationInfo = mResolvedRelativeReferencesHashCodes.find(base);
            if (representationInfo == null) {
                return null;
            }

            List<T> list = mRepresentations.find(representationInfo.mHashCode);
            if (list == null || list != representationInfo.mList) {
                return null;
            }

            // The index stays valid because add only appends to a list and never removes or
            // reorders entries.
            return list.get(representationInfo.mIndex);
        }

        /**
         * Takes the base from the registered contexts, with fragments applied by checkBase, then
         * calls resolveFragmentName; add and get must run under the same context for a stored
         * entry to be found.
         */
        private FolderName currentBase() {
            FolderName base = BaseContext.checkBase(null);
            if (base != null) {
                base = base.resolveFragmentName();
            }
            return base;
        }

        /**
         * Files the representation under its hash and points the current base at it, reusing an
         * equal earlier entry instead, so later lookups for this base return that earlier object
         * rather than the one just built.
         */
        public void add(T representation, Integer resolvedRelativeReferencesHashCode) {
            FolderName base = currentBase();

            List<T> list = mRepresentations.find(resolvedRelativeReferencesHashCode);

            int index = 0;

            // Example: the list for hash 42 holds A and B; a new C that hasSameReferencesAs B is
            // not appended and index stops at 1, pointing at B. With no match, index ends at
            // list.size() before the append, which is the new element's position.
            if (list != null) {
                boolean foundSame = false;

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

            // Records the list instance as well as the index so get can detect a list that was
            // evicted and rebuilt.
            Info info = new Info(resolvedRelativeReferencesHashCode, index);
            info.mList = list;
            mResolvedRelativeReferencesHashCodes.add(base, info);
        }
    }

    /**
     * Implemented by representations whose value depends on how relative references resolve; a
     * null hash opts the value out of per-base storage, and it is then cached like any other.
     */
    public interface SupportsRelativeReferences {

        Integer resolvedRelativeReferencesHashCode() throws ResourceLoadPendingException;

        boolean hasSameReferencesAs(SupportsRelativeReferences other);
    }
}
