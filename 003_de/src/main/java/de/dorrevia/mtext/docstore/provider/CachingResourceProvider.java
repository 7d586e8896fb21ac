/*
 * Decorates another resource provider so that loads, name resolutions, project lookups, resource
 * listings, queries, facet lookups and the current content checksum are answered from caches in a
 * CacheStore instead of the delegate. Each operation builds a key, looks it up in the matching
 * cache, falls back to the super call on a miss and stores the result. Missing resources are
 * remembered as placeholder entries, so a later lookup raises ResourceNotFoundException without
 * asking the delegate. Change events from the decorated provider's storage evict affected entries
 * and reset the checksum, and dropCaches clears everything. The store may be shared between
 * instances, while the checksum generation counter and its lock belong to each instance.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.docstore.resource.Resource;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IDOMResource;
import de.dorrevia.mtext.resource.IFacet;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.resource.ResourceTypeUtil;
import de.dorrevia.mtext.resource.ResourceVersion;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Provider that wraps another provider and caches loaded resources, resolved names,
 * project information, resource lists and query results.<br/>
 * Images are not cached by default.<br/>
 * The caches are kept in a {@link CacheStore}, which by default wraps a {@link ResourceCaches}
 * instance. Several instances of this class may share a single cache instance that is set
 * at construction time.
 */
public class CachingResourceProvider extends ResourceProviderDecorator {

    //-----------------------------------------------------------------------
    // Inner classes
    //-----------------------------------------------------------------------
    public interface CacheStore {

        /**
         * Returns the per-type resource, list, query, facet and project caches that every cached
         * operation of the provider uses.
         */
        public ResourceCaches getResourceCaches();

        /**
         * Cache of name resolution outcomes keyed by resource version, filled by
         * resolveResourceName separately from the loaded resources.
         */
        public ResourceCache getResolvedNamesVersionsCache();

        /**
         * Last checksum computed for a null validAt; null means no value is known and the delegate
         * must be asked.
         */
        public String getLastContentChecksum();

        /**
         * Set to null on every reset and to a freshly computed value by getContentChecksum.
         */
        public void setLastContentChecksum(String value);
    }


    /**
     * Default store that wraps the given ResourceCaches and keeps its own name resolution cache
     * and checksum in plain fields; this provider writes the checksum only while holding its
     * mChecksumLock.
     */
    private static final class LocalCacheStore implements CacheStore {
        
        private final ResourceCaches mResourceCaches;

        /**
         * Created per store, so two providers built on the same ResourceCaches but with separate
         * stores do not share name resolution results.
         */
        private final ResourceCache mResolvedNamesVersionsCache = new ResourceCache();
        
        private String mLastContentChecksum;

        LocalCacheStore(final ResourceCaches resourceCaches) {
            mResourceCaches = resourceCaches;
        }
        
        @Override
        public ResourceCaches getResourceCaches() {
            return mResourceCaches;
        }

        @Override
        public ResourceCache getResolvedNamesVersionsCache() {
            return mResolvedNamesVersionsCache;
        }
        
        @Override
        public String getLastContentChecksum() {
            return mLastContentChecksum;
        }
        
        @Override
        public void setLastContentChecksum(final String value) {
            mLastContentChecksum = value;
        }
    }

    //-----------------------------------------------------------------------
    // Members
    //-----------------------------------------------------------------------
    /** Flags if images should be cached. */
    private boolean mCacheImages = false;
    /** The caches to store the loaded resource versions. */
    private final CacheStore mCacheStore;
    /** Guards the checksum reset counter. */
    private final Object mChecksumLock = new Object();
    /** Counts the checksum resets made by this provider. */
    private long mChecksumGeneration;

    //-----------------------------------------------------------------------
    // Constructors
    //-----------------------------------------------------------------------
    /**
     * Create a {@link CachingResourceProvider} instance and decorate the given
     * provider instance.
     * @param delegate the provider to decorate, not null.
     */
    public CachingResourceProvider(final IResourceProvider delegate) {
        // Uses a new ResourceCaches, so nothing is shared with other providers.
        this(delegate, new ResourceCaches());
    }

    /**
     * Shares the given ResourceCaches with any other provider using it, but wraps it in a new
     * LocalCacheStore, so name resolution results and the last checksum stay private to this
     * instance.
     */
    public CachingResourceProvider(final IResourceProvider delegate, final ResourceCaches resourceCaches) {
        this(delegate, new LocalCacheStore(resourceCaches));
    }
    
    /**
     * Create a {@link CachingResourceProvider} instance and decorate the given
     * delegate instance. The cache store may be shared with other instances.
     * @param delegate the provider to decorate, not null.
     * @param cacheStore the cache store to use.
     */
    public CachingResourceProvider(final IResourceProvider delegate, final CacheStore cacheStore) {
        super(delegate);
        mCacheStore = cacheStore;
    }


    //-----------------------------------------------------------------------
    // Operations
    //-----------------------------------------------------------------------
    /**
     * Clears the caches, all resources are removed from the cache.
     */
    @Override
    public void dropCaches() {
        // The decorated provider is cleared first, then both caches of the store, then the
        // checksum; with a shared store this empties the caches seen by every provider using it.
        super.dropCaches();
        mCacheStore.getResolvedNamesVersionsCache().clear();
        mCacheStore.getResourceCaches().clear();
        resetContentChecksum();
    }

    /**
     * The counter increment and the checksum clear happen together under mChecksumLock, so a
     * getContentChecksum call that read the old generation will not store its result afterwards.
     */
    private void resetContentChecksum() {
        synchronized (mChecksumLock) {
            mChecksumGeneration++;
            mCacheStore.setLastContentChecksum(null);
        }
    }

    //-----------------------------------------------------------------------
    // IResourceProvider Implementation
    //-----------------------------------------------------------------------
    @Override
    public IResource loadResource(final FolderName base, final DocumentName name,
        final ResourceType resourceType, final String password, final Date validAt, final String versionHash)
            throws ProviderException {
        // Images are cached only when mCacheImages is set. With IMAGE and mCacheImages false, a
        // cached entry is still looked up and a missing image is still recorded below, but a
        // loaded image is not stored.
        boolean cachedResourceType = (resourceType != ResourceType.IMAGE) || mCacheImages;
        ResourceType cacheResourceType = resourceType;
        // GENERIC_NOT_CACHED is looked up and loaded as GENERIC, so it can return a GENERIC entry
        // cached by another call, but its own result is never added.
        if (ResourceType.GENERIC_NOT_CACHED.equals(resourceType)) {
            cacheResourceType = ResourceType.GENERIC;
            cachedResourceType = false;
        }

        // The name is adjusted for the lookup type before the absolute check, and every cache key
        // and the lock string below use this fixed name.
        final DocumentName fixedName = fixNameExtension(name, cacheResourceType);
        checkIsAbsolute(fixedName);
        
        // The cache is chosen by the mapped type, so GENERIC_NOT_CACHED shares the GENERIC cache.
        final ResourceCache cache = mCacheStore.getResourceCaches().getCacheForType(cacheResourceType);
        
        // Search for cached instance
        ResourceCacheEntry entry = null;
        // Because && binds tighter than ||, caching applies to any name in a project subfolder, or
        // to a file named ".list" in a library subfolder; every other name skips the version
        // lookup and the caches, and version stays null.
        boolean mayCache = (fixedName.getFolderName().isProjectSubfolder() || fixedName.getFolderName().isLibrarySubfolder() && fixedName.getName().equals(".list"));
        ResourceVersion version = null;
        if (mayCache) {
            // The version found for validAt and versionHash is the cache key; getEntry returns
            // null when nothing is cached under it.
            version = findValidVersion(fixedName, cacheResourceType, validAt, versionHash);
            entry = getEntry(cache, version);
        }
        // Fast path without locking: a cached hit, including a remembered missing resource, is
        // served here.
        if (entry != null) {
            return getEntryResource(base, fixedName, cacheResourceType, password, validAt, entry);
        }
        // The lock string joins the string form of the ResourceCaches with the full name, and
        // intern() maps equal strings to one object, so concurrent loads of one name through
        // providers sharing those caches run one at a time while other names proceed.
        final String lockUri = mCacheStore.getResourceCaches().toString() + fixedName.getFullName();
        synchronized (lockUri.intern()) {
            // The lookup is repeated inside the lock because another thread may have loaded and
            // cached the resource while this one waited.
            if (mayCache) {
                version = findValidVersion(fixedName, cacheResourceType, validAt, versionHash);
                entry = getEntry(cache, version);
            }
            IResource result = null;
            if (entry == null) {
                try {
                    // A null version (uncachable name, or no version found) still goes to the
                    // delegate; a version that exists but is not valid is reported as not found
                    // without asking the delegate.
                    if (version == null || version.isValid()) {
                        result = super.loadResource(base, fixedName, cacheResourceType, password, validAt, versionHash);
                        // DOM resources are converted only when the caches report thread safety,
                        // and this happens before the result is stored and returned.
                        if (mCacheStore.getResourceCaches().isThreadSafe() && result instanceof IDOMResource) {
                        	// Make the DOM resource safe to use with a concurrent cache.
                        	((IDOMResource) result).makeThreadSafe();
                        }
                    } else {
                        throw newResourceNotFoundException(base, fixedName, cacheResourceType, validAt, null);
                    }
                } catch (ResourceNotFoundException e) {
                    // For uncachable names the exception propagates and nothing is recorded.
                    if (!mayCache) {
                        throw e;
                    }
                    // A missing resource is remembered in the cache and the exception is rethrown,
                    // except for metadata containers: for those a placeholder resource is returned.
                    if (cacheResourceType != ResourceType.METADATA_CONTAINER){
                        // The placeholder is stored even when cachedResourceType is false, so a
                        // missing resource of a non-cached type is still remembered and later
                        // lookups throw without calling the delegate.
                        cache.add(version, new NonExistingResource(fixedName), password);
                        throw e;
                    } else {
                        // Placeholder for a known not existing metadata container.
                        result = new NonExistingMetadataResource(fixedName);
                    }
                }
                // Successful results, including the metadata placeholder, are stored only for
                // cachable names and types; the caller's password is stored with the entry for
                // later checks.
                if ((result != null) && mayCache && cachedResourceType) {
                    
                    cache.add(version, result, password);
                }
            } else {
                // Another thread filled the cache while this one waited for the lock.
                result = getEntryResource(base, fixedName, cacheResourceType, password, validAt, entry);
            }
            return result;
        }
    }

    /**
     * Returns whatever the cache holds for the version, placeholders included; getEntryResource
     * turns placeholders into exceptions.
     */
    private ResourceCacheEntry getEntry(final ResourceCache cache, final ResourceVersion version) {
        final ResourceCacheEntry result = cache.find(version);
        if (result == null) {
            return null;
        }
        final IResource resource = result.getResource();
        if (resource instanceof NonExistingResource || resource instanceof NonExistingMetadataResource) {
            return result;
        }
        return result;
    }

    /**
     * Placeholders of either kind become ResourceNotFoundException, so a remembered missing
     * metadata container is thrown from a cache hit, whereas the call that first loaded it
     * returned the placeholder.
     */
    protected IResource getEntryResource(final FolderName base, final DocumentName fixedName,
        final ResourceType cacheResourceType, final String password, final Date validAt, final ResourceCacheEntry entry)
        throws ResourceNotFoundException, ProviderException {
        final IResource result = entry.getResource();
        if (result instanceof NonExistingResource || result instanceof NonExistingMetadataResource) {
            throw newResourceNotFoundException(base, fixedName, cacheResourceType, validAt, null);
        }
        // The password stored with the entry comes from the call that loaded it, and checkPassword
        // compares it with the password of this call.
        checkPassword(entry.getPassword(), password);
        return result;
    }

    /**
     * Placeholder returned for a missing metadata container, built with id -1, version -1, the
     * current time and no content hash; reading its stream always fails with IOException.
     */
    private static class NonExistingMetadataResource extends Resource {

        //-------------------------------------------------------------------
        // Constructors
        //-------------------------------------------------------------------
        public NonExistingMetadataResource(final DocumentName name) {
            super(name, -1l, -1, new Date(), null);
        }

        //-------------------------------------------------------------------
        // Resource Implementation
        //-------------------------------------------------------------------
        @Override
        public ResourceType getResourceType() {
            return ResourceType.METADATA_CONTAINER;
        }
        
        @Override
        public InputStream getStream() throws IOException {
            throw new IOException("Resource \"" + getName() + "\" does not exist.");
        }
    }

    /**
     * Special instance stored in the cache that denotes a resource that does NOT
     * exist on the providers data source. Instances of this class make sure
     * that a resource which does not exist is not loaded again and again.
     */
    private static class NonExistingResource extends Resource {
        
        //-------------------------------------------------------------------
        // Constructors
        //-------------------------------------------------------------------
        public NonExistingResource(final DocumentName name) {
            // Id and version -1 with no content hash mark the entry as a placeholder rather than
            // loaded content.
            super(name, -1l, -1, new Date(), null);
        }

        //-------------------------------------------------------------------
        // Resource Implementation
        //-------------------------------------------------------------------
        @Override
        public ResourceType getResourceType() {
            return ResourceType.IMAGE;
        }
        
        @Override
        public InputStream getStream() throws IOException {
            throw new IOException("Resource \"" + getName() + "\" does not exist.");
        }
    }

    /**
     * Marker put in the name resolution cache to record that a name resolved; it carries id -1 and
     * the resolved version number, and its content is never read here.
     */
    private static class ExistingResource extends Resource {
        
        //-------------------------------------------------------------------
        // Constructors
        //-------------------------------------------------------------------
        public ExistingResource(final DocumentName documentName, final long documentId, final long version,
            final Date validSince, final String contentHash) {
            super(documentName, documentId, version, validSince, contentHash);
        }

        //-------------------------------------------------------------------
        // Resource Implementation
        //-------------------------------------------------------------------
        @Override
        public ResourceType getResourceType() {
            return ResourceType.GENERIC;
        }
        
    }

    //-----------------------------------------------------------------------
    // IResourceChangeListener Implementation
    //-----------------------------------------------------------------------
    /**
     * Called when a resource has changed and removes the resource and all existing
     * versions from cache.
     * @see IResourceChangeListener#resourceChanged(DocumentName)
     */
    @Override
    public void resourceChanged(final DocumentName resourceName) {
        // The delegate is notified first, then the entries are evicted, then the checksum is
        // reset.
        super.resourceChanged(resourceName);
        removeCachedResource(resourceName);
        resetContentChecksum();
    }

    private void removeCachedResource(final DocumentName resourceName) {
        // Removes the loaded entries for the name from the per-type caches.
        mCacheStore.getResourceCaches().remove(resourceName);
        // clear all versions
        mCacheStore.getResolvedNamesVersionsCache().remove(ResourceVersion.newSingleVersion(resourceName));
        // if it is the .project file, remove the project references and the cached project list
        if (".project".equals(resourceName.getName())) {
            mCacheStore.getResourceCaches().clearProjectCache();
            mCacheStore.getResourceCaches().clearProjectReferences(resourceName.getFolderName());
            mCacheStore.getResourceCaches().clearReferencingProjects(resourceName.getFolderName());
        }
        // If this was a translation file, clear all resource lists for the translated type.
        final ResourceType rt = ResourceType.fromFilename(resourceName.getName());
        if (ResourceType.TRANSLATION.equals(rt)) {
            // Example: a change to a translation file whose derived resource name maps to a type
            // with localized titles empties that type's whole list cache; if that type is MODEL,
            // the model preview cache is emptied too.
            final String translatedResource = ResourceTypeUtil.resourceFromTranslationFilename(resourceName.getName());
            final ResourceType translatedResourceType = ResourceType.fromFilename(translatedResource);
            // For types without localized titles the translation change leaves the cached listings
            // in place.
            if (ResourceTypeUtil.isResourceWithLocalizedTitle(translatedResourceType)) {
                final ResourceListCache cache = mCacheStore.getResourceCaches().getListCacheFor(translatedResourceType);
                cache.clear();
                if (ResourceType.MODEL.equals(translatedResourceType)) {
                    // the model previews cache is cleared as well
                    final ResourceCache modelPreviewCache = mCacheStore.getResourceCaches().getCacheForType(ResourceType.MODEL_PREVIEW);
                    modelPreviewCache.clear();
                }
            }
        }
    }
    
    /**
     * Called when resources have changed and removes them and all existing
     * versions from cache.
     * @see IResourceChangeListener#resourceChanged(DocumentName[])
     */
    @Override
    public void resourceChanged(final DocumentName[] resourceNames) {
        // Each name is evicted in turn, and the checksum is reset once after all of them.
        super.resourceChanged(resourceNames);
        for (int i = 0; i < resourceNames.length; i++) {
            removeCachedResource(resourceNames[i]);
        }
        resetContentChecksum();
    }

    /**
     * The listener is removed from the old storage before the switch and added to the new one
     * after, so change events arrive only from the current decorated provider's storage.
     */
    @Override
    protected void setDecorated(final IResourceProvider decorated) {
        installResourceChangeListener(false);
        super.setDecorated(decorated);
        installResourceChangeListener(true);
    }

    /**
     * Does nothing when getStorage returns null; an UnsupportedOperationException from any of
     * these calls is ignored, leaving the registration undone.
     */
    private void installResourceChangeListener(final boolean add) {
        try {
            final IResourceStorage storage = getStorage();
            if (storage != null) {
                if (add) {
                    storage.addResourceChangeListener(this);
                } else {
                    storage.removeResourceChangeListener(this);
                }
            }
        } catch (UnsupportedOperationException e) {
        }
    }


    //-----------------------------------------------------------------------
    // Accessors
    //-----------------------------------------------------------------------
    public boolean isCacheImages() {
        return mCacheImages;
    }

    /**
     * Affects only later loads; images already in the cache stay there.
     */
    public void setCacheImages(final boolean cacheImages) {
        mCacheImages = cacheImages;
    }

    //-----------------------------------------------------------------------
    // Caching of queries/information
    //-----------------------------------------------------------------------
    @Override
    public FolderName[] listProjects() throws ProviderException, ResourceNotFoundException {
        // Once initialized, the project list stays cached until a .project change or dropCaches
        // clears the project cache.
        if (mCacheStore.getResourceCaches().isProjectCacheInitialized()) {
            return mCacheStore.getResourceCaches().getProjects();
        } else {
            final FolderName[] result = super.listProjects();
            mCacheStore.getResourceCaches().setProjects(result);
            return result;
        }
    }

    @Override
    public Set<FolderName> getProjectReferences(final FolderName project) throws ProviderException, ResourceNotFoundException {
        // A null from the cache means no entry yet, and only then is the delegate asked.
        Set<FolderName> result = mCacheStore.getResourceCaches().getProjectReferences(project);
        if (result != null) {
            return result;
        } else {
            result = super.getProjectReferences(project);
            mCacheStore.getResourceCaches().setProjectReferences(project, result);
            return result;
        }
    }

    @Override
    public Set<FolderName> getReferencingProjects(final FolderName project) throws ProviderException {
        // A null from the cache means no entry yet, and only then is the delegate asked.
        Set<FolderName> result = mCacheStore.getResourceCaches().getReferencingProjects(project);
        if (result != null) {
            return result;
        } else {
            result = super.getReferencingProjects(project);
            mCacheStore.getResourceCaches().setReferencingProjects(project, result);
            return result;
        }
    }


    @Override
    public void listResources(final IResourceInfoCollection collection,
        final FolderName base, final String namePrefix, final ResourceType resourceType, final Date validAt,
        final boolean recurseSubdirectories, final Locale locale) throws ProviderException {
        // Only listings with a null base or a base in a project subfolder are cached; other bases
        // go straight to the delegate.
        if (base != null && !base.isProjectSubfolder()) {
            super.listResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
            return;
        }
        final ResourceListCache cache = mCacheStore.getResourceCaches().getListCacheFor(resourceType);
        // The last flag is true here and false in listProjectResources, which keeps the entries of
        // the two listing methods apart in the same per-type list cache.
        final ResourceListCache.ListCacheKey key = new ResourceListCache.ListCacheKey(base, namePrefix, recurseSubdirectories, locale, true);
        final ResourceListCache.ListCacheValue result = cache.find(key);
        // A hit needs the same validAt, either both null or equal dates; an entry stored for null
        // is not used for a call with a concrete date, so the delegate is asked and the result is
        // added under the same key.
        if (result != null && (result.getTimeStamp() == validAt
            || (validAt != null && validAt.equals(result.getTimeStamp())))) {
            collection.addAll(result.getResourceInfoList());
            return;
        }
        // The delegate fills a private list, which is stored and then copied into the caller's
        // collection, so the caller's earlier contents never enter the cache.
        final ArrayList<ResourceInfo> cached = new ArrayList<ResourceInfo>();
        final IResourceInfoCollection localCollection = new ResourceInfoCollection(cached);
        super.listResources(localCollection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
        cache.add(key, new ResourceListCache.ListCacheValue(cached, validAt));
        collection.addAll(cached);
    }

    @Override
    public void listProjectResources(final IResourceInfoCollection collection, final FolderName base, final String namePrefix,
        final ResourceType resourceType, final Date validAt, final boolean recurseSubdirectories, final Locale locale) throws ProviderException {
        // Same caching as listResources, with the key flag false.
        if (base != null && !base.isProjectSubfolder()) {
            super.listProjectResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
            return;
        }
        final ResourceListCache cache = mCacheStore.getResourceCaches().getListCacheFor(resourceType);
        final ResourceListCache.ListCacheKey key = new ResourceListCache.ListCacheKey(base, namePrefix, recurseSubdirectories, locale, false);
        final ResourceListCache.ListCacheValue result = cache.find(key);
        if (result != null && (result.getTimeStamp() == validAt
            || (validAt != null && validAt.equals(result.getTimeStamp())))) {
            collection.addAll(result.getResourceInfoList());
            return;
        }
        final ArrayList<ResourceInfo> cached = new ArrayList<ResourceInfo>();
        final IResourceInfoCollection localCollection = new ResourceInfoCollection(cached);
        super.listProjectResources(localCollection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
        cache.add(key, new ResourceListCache.ListCacheValue(cached, validAt));
        collection.addAll(cached);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ResourceInfo> executeQuery(final FolderName projectName, final Locale language, 
            final ResourceType resourceType, final ListFilter query) throws ProviderException {
        // A null project becomes an empty folder array, so it builds the same key as the array
        // overload called with no folders.
        final FolderName[] folders = projectName == null ? new FolderName[0] : new FolderName[] { projectName };
        // The key holds folders, language and query; resourceType only chooses which query cache
        // is used.
        final QueryCacheKey key = new QueryCacheKey(folders, language, query);
        final ResourceQueryCache cache = mCacheStore.getResourceCaches().getQueryCache(resourceType);
        List<ResourceInfo> result = (List) cache.find(key);
        if (result == null) {
            result = super.executeQuery(projectName, language, resourceType, query);
            // Wrapped as unmodifiable before storing, so callers cannot change the cached contents
            // through the returned list.
            result = Collections.unmodifiableList(result);
            cache.add(key, result);
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<ResourceInfo> executeQuery(final FolderName[] folders, boolean includeProjectSubfolders,
        final Locale language, final ResourceType resourceType, final ListFilter query) throws ProviderException {
        final QueryCacheKey key = new QueryCacheKey(folders, language, query);
        final ResourceQueryCache cache = mCacheStore.getResourceCaches().getQueryCache(resourceType);
        List<ResourceInfo> result = (List) cache.find(key);
        if (result == null) {
            result = super.executeQuery(folders, includeProjectSubfolders, language, resourceType, query);
            result = Collections.unmodifiableList(result);
            cache.add(key, result);
        }
        return result;
    }


    @Override
    public IFacet[] getFacetValues(final FolderName project, final ResourceType resourceType, final VirtualTreeListFilter filter,
        final Locale locale) throws ProviderException {
        // A null project becomes an empty folder array, matching the key of the array overload
        // called with no folders.
        final FolderName[] folders = project == null ? new FolderName[0] : new FolderName[] { project };
        final QueryCacheKey key = new QueryCacheKey(folders, locale, filter);
        final FacetQueryCache cache = mCacheStore.getResourceCaches().getFacetQueryCache(resourceType);
        IFacet[] result = cache.find(key);
        if (result == null) {
            result = super.getFacetValues(project, resourceType, filter, locale);
            cache.add(key, result);
        }
        return result;
    }
    
    @Override
    public IFacet[] getFacetValues(final FolderName[] projects, boolean includeProjectSubfolders, final ResourceType resourceType,
        final VirtualTreeListFilter filter, final Locale locale) throws ProviderException {
        final QueryCacheKey key = new QueryCacheKey(projects, locale, filter);
        final FacetQueryCache cache = mCacheStore.getResourceCaches().getFacetQueryCache(resourceType);
        IFacet[] result = cache.find(key);
        if (result == null) {
            result = super.getFacetValues(projects, includeProjectSubfolders, resourceType, filter, locale);
            cache.add(key, result);
        }
        return result;
    }
    

    @Override
    public DocumentName resolveResourceName(final FolderName base, final DocumentName name, final ResourceType resourceType,
        final Date validAt) throws ProviderException {
        final DocumentName fixedName = fixNameExtension(name, resourceType);
        checkIsAbsolute(fixedName);
        
        final ResourceCache cache = mCacheStore.getResourceCaches().getCacheForType(resourceType);
        
        // Search for cached name resolution result
        ResourceCacheEntry entry = null;
        // Only names in project subfolders use the caches here; unlike loadResource, ".list" files
        // in library subfolders are not included.
        boolean mayCache = (fixedName.getFolderName().isProjectSubfolder());
        ResourceVersion version = null;
        if (mayCache) {
            version = findValidVersion(fixedName, resourceType, validAt, null);
            // A version that exists but is not valid resolves to null at once, without asking the
            // delegate.
            if (version != null && !version.isValid()) {
                return null;
            }
            // Looks first in the name resolution cache and then in the loaded resource cache, so a
            // resource loaded earlier also answers name resolution.
            entry = mCacheStore.getResolvedNamesVersionsCache().find(version);
            if (entry == null) {
                // no entry in the name resolution cache so look if the resource itself is cached
                // and in that case use the name of it.
                entry =  getEntry(cache, version);
            }
        }
        DocumentName result = null;
        if (entry == null) {
            result = super.resolveResourceName(base, fixedName, resourceType, validAt);
            // An outcome is stored only when a version was found, and it records only whether the
            // name resolved, not the name the delegate returned.
            if (mayCache && version != null) {
                // create a non existing or existing resource instance with the
                // name and cache name resolution info
                final IResource res = (result == null)
                    ? new NonExistingResource(fixedName)
                    : new ExistingResource(fixedName, -1l, version.getVersionNumber(), null, null);
                mCacheStore.getResolvedNamesVersionsCache().add(version, new ResourceCacheEntry(res, null));
            }
        } else {
            if (entry.getResource() instanceof NonExistingResource) {
                result = null;
            } else {
                // A cache hit returns the fixed input name rather than any name the delegate
                // returned earlier.
                result = fixedName;
            }
        }
        return result;
    }

    @Override
    public String getContentChecksum(final Date validAt) {
        // Only the checksum for a null validAt is cached; requests with a date always go to the
        // delegate.
        if (validAt == null && mCacheStore.getLastContentChecksum() != null) {
            return mCacheStore.getLastContentChecksum();
        }
        // The generation is read before the delegate call and compared after it; if a reset
        // happened in between, the computed value is returned but not stored.
        final long generation;
        synchronized (mChecksumLock) {
            generation = mChecksumGeneration;
        }
        final String contentChecksum = super.getContentChecksum(validAt);
        if (validAt == null) {
            synchronized (mChecksumLock) {
                if (generation == mChecksumGeneration) {
                    mCacheStore.setLastContentChecksum(contentChecksum);
                }
            }
        }
        return contentChecksum;
    }
    
    @Override
    public void dispose() {
        // The listener is removed from the storage before the decorated provider is disposed.
        installResourceChangeListener(false);
        super.dispose();
    }
}
