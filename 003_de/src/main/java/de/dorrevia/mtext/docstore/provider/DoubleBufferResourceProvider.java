package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.resource.IContentDocumentResource;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.docstore.storage.FolderNotFoundException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;

import java.io.InputStream;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.transform.stream.StreamSource;

/**
 * IResourceProvider decorator that caches the contents of a remote folder tree in a local provider to avoid
 * frequent round trips to the remote resource provider (e.g. via WebDAV).
 * <h4>Caveat:</h4>
 * <p>The cache-version-hash is derived from the document-id/version-number combination and thus
 * <b>is not a hash at all...</b></p>
 * <h4>Operation:</h4>
 * <ul>
 * <li>A folder counts as verified once it has been synchronized via this provider and as long as it has not been
 * the target of a modification operation (store, delete, ...) via this provider.</li>
 * <li>If the folder was not verified before, the folder version of the local cache is compared to that of the
 * remote folder. If they differ, the resources and subfolders of the local folder are synchronized with the
 * remote ones and the local folder version is updated.</li>
 * <li>When loading a resource with an absolute folder name and no 'validAt' date from a verified folder, the
 * resource is taken from the local cache. If it is not found there, it is loaded from the remote provider and
 * stored in the local cache.</li>
 * </ul>
 * <p>If the folder versioning or the local storage is not available, all requests are passed to the remote
 * provider.</p>
 */
public class DoubleBufferResourceProvider extends ResourceProviderDecorator {
    /**
     * Maps each verified folder to the remote folder version recorded when it was verified. A
     * folder counts as verified only while it has an entry here. The storage wrapper removes the
     * entry on every change, so the next access resynchronizes.
     */
    private final HashMap<FolderName, Long> mVerifiedFolders = new HashMap<FolderName, Long>();
    private final IResourceProvider mLocalProvider;

    /**
     * When a behavior is detected that makes this caching impossible, it will go into
     * fall-through mode where all requests are passed to the decorated provider.
     */
    private boolean mDoubleBufferSupported = true;


    // **********************************************************************
    // Constructors and factory methods
    // **********************************************************************

    public DoubleBufferResourceProvider(IResourceProvider remote, IResourceProvider local) {
        // The decorated provider is the remote side. The local provider must offer folder
        // versioning and storage, or this instance falls through to the remote one.
        super(remote);
        mLocalProvider = local;
    }


    // **********************************************************************
    // Inner classes
    // **********************************************************************

    private static class HashMapCollection<T> extends AbstractSet<T> implements Collection<T> {
        /**
         * A set that maps each element to itself, so that get() returns the stored instance equal
         * to a given key. The sync uses this to find the local ResourceInfo, with its own version
         * number, for a remote entry.
         */
        private final HashMap<T, T> mMap = new HashMap<T, T>();

        public int size() {
            return mMap.size();
        }

        public boolean contains(Object o) {
            return mMap.containsKey(o);
        }

        public Iterator iterator() {
            return mMap.keySet().iterator();
        }

        public Object[] toArray() {
            return mMap.keySet().toArray();
        }

        public <E> E[] toArray(E[] a) {
            return mMap.keySet().toArray(a);
        }

        public boolean add(T e) {
            // For an element that is already present, this returns false. The map keeps the first
            // key but stores the later instance as the value, so get() returns the later instance.
            if (mMap.put(e, e) == null) {
                return true;
            }
            else {
                return false;
            }
        }

        public boolean remove(Object o) {
            if (mMap.remove(o) != null) {
                return true;
            }
            else {
                return false;
            }
        }

        public void clear() {
            mMap.clear();
        }

        public T get(T key) {
            return mMap.get(key);
        }
    }

    // **********************************************************************
    // Private methods
    // **********************************************************************

    private long hash(final long docId, final long docVersion) {
        // weak hash, but it's only a cache!
        long result = Math.abs((docId << 3) + docVersion);
        // The cast keeps only the low 32 bits. For example, docId 5 and version 2 give (5 << 3) +
        // 2 = 42.
        int intResult = Math.abs((int) result);
        // Math.abs(Integer.MIN_VALUE) is still negative, so that case maps to 1. The result is
        // never negative. It is 0 only when the low bits are 0, and a local version of 0 skips the
        // version check below.
        return (intResult == Integer.MIN_VALUE) ? 1 : intResult;
    }

    /**
     * Returns true when the folder may be served from the local provider, false when the request
     * must go to the remote one. Only the folder's direct resources and direct subfolders are
     * synchronized. The lock is on the class, so it is shared by all instances.
     */
    private boolean verifyFolderSync(FolderName folder) throws ProviderException {
        if (!mDoubleBufferSupported)
            return false;
        if (folder == null)
            return false;
        synchronized (DoubleBufferResourceProvider.class) {
            if (!mVerifiedFolders.containsKey(folder)) {
                IFolderVersioningProvider remote = super.getFolderVersioningProvider();
                IFolderVersioningProvider local = mLocalProvider.getFolderVersioningProvider();
                IResourceStorage localStorage = mLocalProvider.getStorage();
                if (remote == null || local == null || localStorage == null) {
                    // Once any part is missing, the fall-through mode stays on for the lifetime of
                    // this instance.
                    mDoubleBufferSupported = false;
                    return false;
                }
                long remoteVersion = remote.getFolderVersion(folder, true);
                long localVersion = local.getFolderVersion(folder, true);

                // difference => synchronize
                if (localVersion != remoteVersion) {
                    // list all resources of the remote folder and update the contents of the local folder
                    HashSet<ResourceInfo> remoteResources = new HashSet<ResourceInfo>();
                    // Non-recursive and without prefix or locale, so this lists every generic
                    // resource directly in the folder.
                    getDecorated().listResources(remoteResources, folder, null, ResourceType.GENERIC, null, false, null);
                    // using a map to get the local information of a resource,
                    // this way missing resources or old version numbers can be detected
                    HashMapCollection<ResourceInfo> localResources = new HashMapCollection<ResourceInfo>();
                    mLocalProvider.listResources(localResources, folder, null, ResourceType.GENERIC, null, false, null);
                    for (ResourceInfo resource : remoteResources) {
                        // Remote and local entries are matched by ResourceInfo equality. The
                        // result is the local instance.
                        ResourceInfo localResource = localResources.get(resource);
                        // Check version: a non-zero local version number must match the hash of the
                        // remote document id/version number
                        if (localResource == null ||
                                (localResource.getVersionNumber() != 0 &&
                                        localResource.getVersionNumber() != hash(resource.getDocumentId(), resource.getVersionNumber()))) {
                            // out of sync -> resource is no longer current or does not exist in local store:
                            // store it without content
                            localStorage.storeResource(resource.getFullName(), resource.getTitle(), resource.getDescription(), resource.getResourceType(),
                                    IResourceStorage.NO_CONTENT_INPUTSTREAM, null, null);
                        }
                        // After this loop, localResources holds only entries with no remote
                        // counterpart.
                        localResources.remove(resource);
                    }
                    // delete the local resources that do not exist on the remote side
                    for (ResourceInfo resource : localResources) {
                        if (!remoteResources.contains(resource)) {
                            localStorage.deleteResource(resource.getFullName());
                        }
                    }
                    // After checking the content, the folders children have to be checked.

                    FolderName[] remoteFolders;
                    try {
                        remoteFolders = getDecorated().listSubfolders(folder, false);
                    }
                    catch (ProviderException ex) {
                        // A missing remote folder counts as empty, so all of its local subfolders
                        // are removed below.
                        if (ex.getCause() instanceof FolderNotFoundException) {
                            remoteFolders = new FolderName[0];
                        }
                        else {
                            throw ex;
                        }
                    }

                    FolderName[] localFolders;
                    try {
                        localFolders = mLocalProvider.listSubfolders(folder, false);
                    }
                    catch (ProviderException ex) {
                        if (ex.getCause() instanceof FolderNotFoundException) {
                            localFolders = new FolderName[0];
                            // A missing local folder is created so that the stores and
                            // setFolderVersion have a target.
                            localStorage.createFolder(folder);
                        }
                        else {
                            throw ex;
                        }
                    }

                    HashSet<FolderName> localFolderSet = new HashSet<FolderName>();
                    for (FolderName localFolder : localFolders) {
                        localFolderSet.add(localFolder);
                    }

                    // validate folders by comparing to local: create folders that are missing and remove
                    // non-existent ones
                    for (FolderName remoteFolder : remoteFolders) {
                        if (localFolderSet.contains(remoteFolder)) {
                            // remove from set of local folders, will not be touched
                            localFolderSet.remove(remoteFolder);
                        }
                        else {
                            // not existing, create
                            localStorage.createFolder(remoteFolder);
                        }
                    }

                    // delete all folders that are still in the set of local folders (= not found on remote side)
                    for (FolderName toDelete : localFolderSet) {
                        localStorage.removeFolder(toDelete);
                    }

                    // set new folder version as last operation, so a failed synchronization is retried on next access
                    local.setFolderVersion(folder, remoteVersion);
                }
                // Recorded even when the versions already matched. If any step above throws, the
                // folder stays unverified.
                mVerifiedFolders.put(folder, remoteVersion);
                return true;
            }
            else {
                return true;
            }
        }
    }

    /**
     * Drops the verification of each folder, under the same class lock as verifyFolderSync.
     */
    private void unverifyFolders(FolderName... folders) {
        synchronized (DoubleBufferResourceProvider.class) {
            for (FolderName folder : folders) {
                mVerifiedFolders.remove(folder);
            }
        }
    }

    /**
     * Returns null when the resource has neither a content document nor a stream source with a
     * stream. Content documents supply their compressed stream.
     */
    private InputStream getResourceContent(IResource resource, ResourceType resourceType) throws Content.ContentCompressionException {
        // use the compressed content or the source's input stream
        if (resource instanceof IContentDocumentResource) {
            IContentDocumentResource documentResource = (IContentDocumentResource) resource;
            Content content = documentResource.getContent();
            return content.getCompressedDataStream();
        } else if (resource.getSource() instanceof StreamSource) {
            // TODO: check whether compressed and uncompressed input streams are handled correctly
            StreamSource streamSource = (StreamSource) resource.getSource();
            InputStream inputStream = streamSource.getInputStream();
            if (inputStream != null) {
                return inputStream;
            }
        }
        return null;
    }

    @Override
    public IResource loadResource(FolderName base, DocumentName name, ResourceType resourceType, String password, Date validAt, final String versionHash) throws ProviderException {
        // Only loads from an absolute folder without a validAt date use the cache. Historical or
        // relative loads always go to the remote provider.
        FolderName folder = name.getFolderName();
        if (validAt == null && folder != null && folder.isAbsolute() &&
                verifyFolderSync(folder)) {
            try {
                // take from local store
                return mLocalProvider.loadResource(base, name, resourceType, password, validAt, versionHash);
            }
            catch (ResourceNotFoundException ex) {
                // not there => load remotely and store in the local cache
                IResource result = super.loadResource(base, name, resourceType, password, validAt, versionHash);
                // Stored as the local version number, so the next sync can compare it with the
                // hash of the remote id and version.
                long hash = hash(result.getDocumentId(), result.getVersionNumber());
                try {
                    mLocalProvider.getStorage().storeResource(result.getName(), null, null, result.getResourceType(),
                            getResourceContent(result, result.getResourceType()),
                            null, null, hash, result.getContentHash(false));
                }
                catch (Content.ContentCompressionException ex2) {
                    throw new ProviderException(ex2);
                }
                if (!(result instanceof IContentDocumentResource) && result.getSource() instanceof StreamSource) {
                    // the stream was read into the local cache, so a fresh instance is returned
                    return super.loadResource(base, name, resourceType, password, validAt, versionHash);
                }
                return result;
            }
        }
        else {
            return super.loadResource(base, name, resourceType, password, validAt, versionHash);
        }
    }

    @Override
    public void listResources(IResourceInfoCollection collection, FolderName base, String namePrefix, ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale locale) throws ProviderException {
        // A null base fails verification, so such listings always go to the remote provider.
        if (!recurseSubdirectories && verifyFolderSync(base)) {
            mLocalProvider.listResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
        }
        else {
            super.listResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
        }
    }

    @Override
    public FolderName[] listSubfolders(FolderName folder, boolean recursive) throws ProviderException, ResourceNotFoundException {
        if (!recursive && verifyFolderSync(folder)) {
            return mLocalProvider.listSubfolders(folder, recursive);
        }
        else {
            return super.listSubfolders(folder, recursive);
        }
    }

    public IFolderVersioningProvider getFolderVersioningProvider() {
        final IFolderVersioningProvider parent = super.getFolderVersioningProvider();

        // Cached reads answer from the verified map. Uncached reads also drop a verification that
        // has become outdated.
        return new IFolderVersioningProvider() {
            public void setFolderVersion(FolderName folder, long version) throws ProviderException {
                parent.setFolderVersion(folder, version);
            }

            public long getFolderVersion(FolderName folder, boolean allowCachedValue) throws ProviderException {
                if (allowCachedValue) {
                    Long result = mVerifiedFolders.get(folder);
                    if (result != null) {
                        return result;
                    }
                    else {
                        return parent.getFolderVersion(folder, allowCachedValue);
                    }
                }
                else {
                    long result = parent.getFolderVersion(folder, allowCachedValue);
                    synchronized (DoubleBufferResourceProvider.class) {
                        Long cached = mVerifiedFolders.get(folder);
                        // A different remote version means the folder changed elsewhere, so the next
                        // access resynchronizes.
                        if (cached != null && cached.longValue() != result) {
                            // verified version is outdated => folder is no longer verified
                            mVerifiedFolders.remove(folder);
                        }
                    }
                    return result;
                }
            }
        };
    }

    public ISimpleResourceStorage getSimpleStorage() {
        final ISimpleResourceStorage parent = super.getSimpleStorage();

        // Every change made through this storage drops the verification of the affected folder
        // before delegating.
        return new ISimpleResourceStorage() {
            public void storeResource(DocumentName name, String title, String description, ResourceType resourceType, Content content) throws ProviderException {
                // invalidate folder -> new folder dates
                unverifyFolders(name.getFolderName());
                parent.storeResource(name, title, description, resourceType, content);
            }

            public void storeDescription(DocumentName documentName, ResourceType resourceType, String description) throws ProviderException {
                // invalidate folder -> new folder date
                unverifyFolders(documentName.getFolderName());
                parent.storeDescription(documentName, resourceType, description);
            }

            public void removeFolder(FolderName folder) throws ProviderException {
                // The parent is dropped too, because its list of subfolders changes.
                unverifyFolders(folder, folder.getParentName());
                parent.removeFolder(folder);
            }

            public void deleteResource(DocumentName name) throws ProviderException {
                unverifyFolders(name.getFolderName());
                parent.deleteResource(name);
            }

            public void createFolder(FolderName folder, String userName) throws ProviderException {
                // The parent is dropped too, because its list of subfolders changes.
                unverifyFolders(folder, folder.getParentName());
                parent.createFolder(folder, userName);
            }
        };
    }
}
