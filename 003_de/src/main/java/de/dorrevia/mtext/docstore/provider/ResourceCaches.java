/*
 * Keeps per-type caches of loaded resources, resource lists, query results and facet query
 * results, plus the known projects and the references between projects, and evicts entries when
 * documents change. remove() is the main eviction path: it drops the document's entries from each
 * matching type cache, recursively removes every document listed as referencing a removed
 * resource, and clears the list and query caches whose results may depend on that document.
 * Listener passes change notifications to remove() and clear(). Resource caches exist for every
 * type from construction on, while list, query and facet caches are created on first request. Each
 * project map and each list, query or facet map is guarded by synchronizing on that map itself.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IReferencableResource;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.resource.ResourceVersion;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ResourceCaches {

    /**
     * Filled with one ResourceCache per ResourceType in the constructor and never replaced, so the
     * get calls on it in this class need no null check.
     */
    private final Map<ResourceType, ResourceCache> mResourceCaches = new EnumMap<>(ResourceType.class);

    /**
     * Filled lazily by getListCacheFor; remove() clears single entries or the whole map, and
     * clear() empties it.
     */
    private final Map<ResourceType, ResourceListCache> mResourceListCaches = new EnumMap<>(
        ResourceType.class);
    /**
     * An empty set is read by isProjectCacheInitialized as "not loaded yet".
     */
    private final HashSet<FolderName> mProjects = new HashSet<>();
    /**
     * Maps a project to the projects it references; values are private copies made by copySet and
     * are handed out only as clones.
     */
    private final HashMap<FolderName, HashSet<FolderName>> mProjectReferences = new HashMap<>();
    /**
     * Reverse direction of mProjectReferences, stored and returned the same way.
     */
    private final HashMap<FolderName, HashSet<FolderName>> mReferencingProjects = new HashMap<>();

    /**
     * Created per type on demand by getQueryCache; dropped per type or as a whole when documents
     * change.
     */
    private final Map<ResourceType, ResourceQueryCache> mQueryCache = new EnumMap<ResourceType, ResourceQueryCache>(
        ResourceType.class);

    /**
     * Created per type on demand by getFacetQueryCache and cleared alongside mQueryCache.
     */
    private final Map<ResourceType, FacetQueryCache> mFacetQueryCache = new EnumMap<ResourceType, FacetQueryCache>(
        ResourceType.class);

    private final boolean mThreadSafe;

    /**
     * File name that, when removed, evicts cached metadata of its project folder and of every
     * project that folder references.
     */
    public static final String PROJECT_METADATA_DOCUMENT_NAME = "project.metadata";

    public boolean isThreadSafe() {
        return mThreadSafe;
    }

    public ResourceCaches() {
        this(false);
    }

    public ResourceCaches(boolean threadSafe) {
        mThreadSafe = threadSafe;
        for (ResourceType resourceType : ResourceType.values()) {
            mResourceCaches.put(resourceType, new ResourceCache());
        }
    }

    /**
     * Never null for a real type, because the constructor has added a cache for every enum value.
     */
    public ResourceCache getCacheForType(ResourceType resourceType) {
        ResourceCache cache = mResourceCaches.get(resourceType);
        return cache;
    }

    /**
     * Empties each type cache but keeps the instances, and discards all query and facet caches;
     * unlike clear(), it leaves the project set and the list caches alone.
     */
    public void resourceCacheInvalidated() {
        for (ResourceType resourceType : ResourceType.values()) {
            mResourceCaches.get(resourceType).clear();
        }
        synchronized (mQueryCache) {
            mQueryCache.clear();
        }
        synchronized (mFacetQueryCache) {
            mFacetQueryCache.clear();
        }
    }

    /**
     * Example: for a metadata document named a.b.metadata, the trailing ".metadata" is cut off to
     * give a.b, and only the query caches of the type derived from a.b are cleared; for
     * project.metadata all query caches go instead.
     */
    public void remove(DocumentName resourceName) {
        // Key for the direct lookup; entries stored under other versions of the same name are
        // found by the scan in removeWithReferencedBy.
        ResourceVersion version = ResourceVersion.newSingleVersion(resourceName);
        ResourceType[] types = ResourceType.fromDocumentName(resourceName);

        final String fileName = resourceName.getName();

        for (ResourceType resourceType : types) {
            // The entry is taken out of the cache before its referencing documents are removed, so
            // a reference cycle ends when it reaches an already removed entry.
            removeWithReferencedBy(version, resourceType);

            if ( ResourceType.METADATA_CONTAINER.equals(resourceType) ) {
                if ( PROJECT_METADATA_DOCUMENT_NAME.equals(fileName) ) {
                    ResourceCache cache = mResourceCaches.get(resourceType);
                    removeDependantMetadata(resourceName.getFolderName(), cache);

                    clearQueryCaches();
                } else {
                    String original = fileName.substring(0, fileName.length()
                        - ".metadata".length());
                    ResourceType originalType = ResourceType.fromFilename(original);
                    clearQueryCache(originalType);
                }
            } else if ( ResourceType.TRANSLATION.equals(resourceType) ) {
                clearQueryCaches();
            }
            // Runs for every type of the document, whatever branch above was taken.
            clearResourceQueryCache(resourceType);
        }

        synchronized (mResourceListCaches) {
            // Removing the .project document drops every list cache and all query caches; any
            // other document only clears the list caches of its own types.
            if ( !".project".equals(fileName) ) {
                for (int i = 0; i < types.length; i++) {
                    ResourceListCache cache = mResourceListCaches.get(types[i]);
                    if ( cache != null ) {
                        cache.clear();
                    }
                }
            } else {
                mResourceListCaches.clear();
                clearQueryCaches();
            }
        }
    }

    /**
     * Compares each entry by its project folder: an entry in a project subfolder counts as
     * belonging to that subfolder's project.
     */
    protected void removeDependantMetadata(FolderName folderName, ResourceCache cache) {
        // Null when no references have been recorded for the folder; only entries of the folder
        // itself then match.
        Set<FolderName> projectReferences = getProjectReferences(folderName);

        // Keys are collected first and removed after the walk, so the cache is not changed while
        // its entries are being iterated.
        HashSet<ResourceVersion> toRemove = new HashSet<ResourceVersion>();
        for (Map.Entry<ResourceVersion, ResourceCacheEntry> entry : cache.entries()) {
            FolderName fldr = entry.getKey().getName().getFolderName();
            if ( fldr.isProjectSubfolder() ) {
                fldr = fldr.getProjectFolder();
            }
            if ( (projectReferences != null && projectReferences.contains(fldr))
                || folderName.equals(fldr) ) {
                toRemove.add(entry.getKey());
            }
        }
        for (ResourceVersion resourceVersion : toRemove) {
            cache.remove(resourceVersion);
        }
    }

    /**
     * Drops both maps entirely; the next getQueryCache or getFacetQueryCache call creates an empty
     * cache again.
     */
    private void clearQueryCaches() {
        synchronized (mFacetQueryCache) {
            mFacetQueryCache.clear();
        }
        synchronized (mQueryCache) {
            mQueryCache.clear();
        }
    }

    /**
     * First tries the exact single version; if nothing is stored under it and the type is
     * referencable, every entry with the same document name is removed regardless of version.
     */
    private void removeWithReferencedBy(ResourceVersion version, ResourceType resourceType) {
        ResourceCache cache = mResourceCaches.get(resourceType);
        ResourceCacheEntry entry = cache.remove(version);
        if ( entry != null ) {
            IResource resource = entry.getResource();
            if ( resource instanceof IReferencableResource ) {
                // Each referencing document goes through the full remove(), so its own dependants
                // and query caches are handled too.
                for (DocumentName referencedBy : ((IReferencableResource)resource).getReferencedBy().iterable()) {
                    remove(referencedBy);
                }
            }
        } else {
            if ( isReferencableResource(resourceType) ) {
                // The cache only allows lookups by full version, so every entry with
                // the same document name has to be found by traversing the whole cache.
                //
                Object[] entries = cache.entries();

                DocumentName versionName = version.getName();
                for (Object item : entries) {
                    @SuppressWarnings("unchecked")
                    Map.Entry<ResourceVersion, ResourceCacheEntry> record =
                        (Map.Entry<ResourceVersion, ResourceCacheEntry>)item;
                    ResourceVersion recordKey = record.getKey();
                    if ( recordKey.getName().equals(versionName) ) {
                        cache.remove(recordKey);
                        ResourceCacheEntry value = record.getValue();
                        IResource resource = value.getResource();
                        if ( resource instanceof IReferencableResource ) {
                            for (DocumentName referencedBy : ((IReferencableResource)resource).getReferencedBy()
                                .iterable()) {
                                remove(referencedBy);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True only for DATA_MODEL, PROPERTIES, CONFIGURATION and PAGE_LAYOUT; for other types a miss
     * on the exact version ends the removal.
     */
    private boolean isReferencableResource(ResourceType resourceType) {
        boolean isReferencable;
        isReferencable = ResourceType.DATA_MODEL.equals(resourceType);

        isReferencable =
            isReferencable || ResourceType.PROPERTIES.equals(resourceType)
                || ResourceType.CONFIGURATION.equals(resourceType)
                || ResourceType.PAGE_LAYOUT.equals(resourceType);

        return isReferencable;
    }

    /**
     * Also forgets the project set, but leaves both project reference maps untouched.
     */
    public void clear() {
        for (ResourceType resourceType : ResourceType.values()) {
            mResourceCaches.get(resourceType).clear();
        }
        synchronized (mProjects) {
            mProjects.clear();
        }
        synchronized (mQueryCache) {
            mQueryCache.clear();
        }
        synchronized (mFacetQueryCache) {
            mFacetQueryCache.clear();
        }
        synchronized (mResourceListCaches) {
            mResourceListCaches.clear();
        }
    }

    /**
     * Bound to its enclosing ResourceCaches instance, so registering it with a ResourceChanger
     * keeps that instance in step with change events.
     */
    public class Listener implements IResourceChangeListener {

        @Override
        public void resourceChanged(DocumentName resourceName) {
            ResourceCaches.this.remove(resourceName);
        }

        @Override
        public void resourceChanged(DocumentName[] resourceNames) {
            // Each name is evicted on its own, with all the cascading removal remove() performs.
            for (int i = 0; i < resourceNames.length; i++) {
                resourceChanged(resourceNames[i]);
            }
        }

        @Override
        public void resourceCacheInvalidated() {
            ResourceCaches.this.clear();
        }

    }

    /**
     * Replaces the whole set; duplicate names collapse into one entry.
     */
    public void setProjects(FolderName[] projects) {
        synchronized (mProjects) {
            mProjects.clear();
            for (FolderName project : projects) {
                mProjects.add(project);
            }
        }
    }

    public boolean isProjectCacheInitialized() {
        synchronized (mProjects) {
            // Passing an empty array to setProjects leaves the cache reading as uninitialized.
            return mProjects.size() > 0;
        }
    }

    public FolderName[] getProjects() {
        synchronized (mProjects) {
            // A snapshot array, so callers can iterate it while other threads change the set.
            return mProjects.toArray(new FolderName[mProjects.size()]);
        }
    }

    public void clearProjectCache() {
        synchronized (mProjects) {
            mProjects.clear();
        }
    }

    /**
     * Returns null when nothing is recorded, which differs from an empty set; the returned clone
     * may be changed by the caller without affecting the cache.
     */
    public Set<FolderName> getProjectReferences(FolderName project) {
        HashSet<FolderName> refs;
        synchronized (mProjectReferences) {
            refs = mProjectReferences.get(project);
        }
        if ( refs == null ) {
            return null;
        }
        synchronized (refs) {
            return (Set<FolderName>)refs.clone();
        }
    }

    /**
     * Stores a copy of the given set, so later changes to the caller's set do not reach the cache;
     * a null set is stored as null.
     */
    public void setProjectReferences(final FolderName project, final Set<FolderName> result) {
        HashSet<FolderName> copy = copySet(result);
        synchronized (mProjectReferences) {
            mProjectReferences.put(project, copy);
        }
    }

    public void clearProjectReferences(FolderName project) {
        synchronized (mProjectReferences) {
            mProjectReferences.remove(project);
        }
    }

    public Set<FolderName> getReferencingProjects(FolderName project) {
        HashSet<FolderName> result;
        synchronized (mReferencingProjects) {
            result = mReferencingProjects.get(project);
        }
        if ( result == null ) {
            return null;
        }
        synchronized (result) {
            return (Set<FolderName>)result.clone();
        }
    }

    /**
     * A HashSet is shallow-cloned and any other Set is copied with addAll; null stays null.
     */
    private HashSet<FolderName> copySet(Set<FolderName> set) {
        if ( set == null ) {
            return null;
        }
        HashSet<FolderName> result;
        if ( set instanceof HashSet<?> ) {
            result = (HashSet<FolderName>)set;
            result = (HashSet<FolderName>)result.clone();
        } else {
            result = new HashSet<FolderName>();
            result.addAll(set);
        }
        return result;
    }

    public void setReferencingProjects(final FolderName project, final Set<FolderName> result) {
        HashSet<FolderName> copy = copySet(result);
        synchronized (mReferencingProjects) {
            mReferencingProjects.put(project, copy);
        }
    }

    // Removes every cache entry whose set of referencing projects directly contains the given project.
    //
    public void clearReferencingProjects(FolderName project) {

        // Matching keys are gathered first and removed after the loop, because removing from the
        // map while iterating its entrySet would fail.
        ArrayList<FolderName> remove = new ArrayList<FolderName>();
        synchronized (mReferencingProjects) {
            for (Map.Entry<FolderName, HashSet<FolderName>> e : mReferencingProjects.entrySet()) {
                FolderName key = e.getKey();
                HashSet<FolderName> refs = e.getValue();
                if ( refs != null && refs.contains(project) ) {
                    remove.add(key);
                }
            }
            for (int i = 0; i < remove.size(); i++) {
                mReferencingProjects.remove(remove.get(i));
            }
        }
    }

    /**
     * Creation happens under the map lock, so concurrent callers for the same type receive the
     * same list cache.
     */
    public ResourceListCache getListCacheFor(ResourceType type) {
        ResourceListCache cache;
        synchronized (mResourceListCaches) {
            cache = mResourceListCaches.get(type);
            if ( cache == null ) {
                cache = new ResourceListCache();
                mResourceListCaches.put(type, cache);
            }
        }
        return cache;
    }

    /**
     * Created under the map lock so every caller for a type shares one instance until the next
     * clear.
     */
    public ResourceQueryCache getQueryCache(ResourceType resourceType) {
        synchronized (mQueryCache) {
            ResourceQueryCache result = mQueryCache.get(resourceType);
            if ( result == null ) {
                result = new ResourceQueryCache();
                mQueryCache.put(resourceType, result);
            }
            return result;
        }
    }

    /**
     * Clears only the query cache, not the facet cache, for the type and its common type.
     */
    public void clearResourceQueryCache(ResourceType resourceType) {
        clearQueryCache(resourceType, resourceType.getCommonType());
    }

    public FacetQueryCache getFacetQueryCache(ResourceType resourceType) {
        synchronized (mFacetQueryCache) {
            FacetQueryCache result = mFacetQueryCache.get(resourceType);
            if ( result == null ) {
                result = new FacetQueryCache();
                mFacetQueryCache.put(resourceType, result);
            }
            return result;
        }
    }

    /**
     * Clears both the facet and the query cache, each for the type and its common type.
     */
    public void clearQueryCache(ResourceType resourceType) {
        ResourceType commonType = resourceType.getCommonType();
        clearFacetQueryCache(resourceType, commonType);
        clearQueryCache(resourceType, commonType);
    }

    /**
     * With a null common type only the type's own facet cache is cleared.
     */
    private void clearFacetQueryCache(ResourceType resourceType, ResourceType commonType) {
        synchronized (mFacetQueryCache) {
            FacetQueryCache cache = mFacetQueryCache.get(resourceType);
            if ( cache != null ) {
                cache.clear();
            }
            if ( commonType != null ) {
                cache = mFacetQueryCache.get(commonType);
                if ( cache != null ) {
                    cache.clear();
                }
            }
        }
    }

    /**
     * Missing caches are skipped, since they are only created on first request.
     */
    private void clearQueryCache(ResourceType resourceType, ResourceType commonType) {
        synchronized (mQueryCache) {
            ResourceQueryCache queryCache = mQueryCache.get(resourceType);
            if ( queryCache != null ) {
                queryCache.clear();
            }
            if ( commonType != null ) {
                queryCache = mQueryCache.get(commonType);
                if ( queryCache != null ) {
                    queryCache.clear();
                }
            }
        }
    }
}
