/*
 * Decorates a resource provider so that resources named ".list" come from an in-memory map of
 * Content keyed by full document name, while every other request goes to the wrapped provider. The
 * storage built lazily in getStorage receives the same map and carries a change listener that
 * marks the map stale; the next ".list" load clears it and recomputes the folder hashes before
 * reading. Listing FOLDER_HASH resources adds a ".list" entry only for folders the map already
 * holds.
 */
package de.dorrevia.mtext.workbench.common.provider;

import de.dorrevia.mtext.docstore.content.Content;
import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceStorage;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceFactory;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.docstore.storage.FolderHashUpdater;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class WorkspaceListResourceProvider extends ResourceProviderDecorator {

    private WorkspaceListResourceProviderStorage mWorkspaceResourceProviderStorage;
    /**
     * Read here only while holding this object's monitor; the same map instance is handed to the
     * storage.
     */
    private Map<DocumentName, Content> mListResourcesCache = new HashMap<DocumentName, Content>();
    /**
     * Renewed on every change event; used as the reference date for hash computation and as the
     * date of each ".list" resource created.
     */
    private Date mTimestamp = new Date();
    /**
     * Starts true, so the first ".list" load always clears the map and recomputes the hashes.
     */
    private AtomicBoolean mNeedRebuildListResourcesCache = new AtomicBoolean(true);
    private final ResourceFactory mResourceFactory = new ResourceFactory(true);
    private IResourceChangeListener mResourceChangeListener;

    public WorkspaceListResourceProvider() {
    }

    @Override
    public IResource loadResource(FolderName folderName, DocumentName resourceName, ResourceType resourceType,
            String accessSignature, Date validAt, String rootResourceHash) throws ProviderException {
        if (".list".equals(resourceName.getName())) {
            Content content;
            synchronized (this) {
                // getAndSet(false) clears the flag before recomputing, so a change event arriving
                // during the rebuild sets it again and the next load rebuilds once more.
                if (mNeedRebuildListResourcesCache.getAndSet(false)) {
                    this.mListResourcesCache.clear();
                    // recompute folder hashes for all folders in the workspace
                    FolderHashUpdater hashUpdater = new FolderHashUpdater(
                            CommonPlugin.getWorkbenchResourceProvider(), false);
                    try {
                        hashUpdater.computeHashes(null, mTimestamp);
                        Debug.message("Recompute all folders and resources hashes finished.", 5);
                    } catch (IOException e) {
                        // The flag is restored on failure so the next request retries the
                        // computation instead of reading a half-built map.
                        mNeedRebuildListResourcesCache.set(true);
                        throw new ProviderException(e);
                    } catch (ProviderException e) {
                        mNeedRebuildListResourcesCache.set(true);
                        throw e;
                    }
                }

                // Relative names are qualified with the folder so the key has the same form as in
                // listProjectResources, e.g. folder F with ".list" becomes DocumentName(F,
                // ".list").
                DocumentName fullName = resourceName.isAbsolute() ? resourceName : new DocumentName(folderName, resourceName.getFullName());
                content = this.mListResourcesCache.get(fullName);
            }
            try {
                String contentHash = null;
                // content can be null when the map has no entry for the name; it is still passed
                // on to the factory.
                return this.mResourceFactory.createResource(resourceType, resourceName, -1, null, null, content, "UTF-8", -1,
                        this.mTimestamp, contentHash);
            } catch (IOException | SAXException | ParserConfigurationException e) {
                throw new ProviderException(e);
            }
        }
        return super.loadResource(folderName, resourceName, resourceType, accessSignature, validAt, rootResourceHash);
    }

    @Override
    public void listProjectResources(IResourceInfoCollection resourceInfos, FolderName folderName,
            String namePrefix, ResourceType resourceType, Date validAt,
            boolean recurseSubdirectories, Locale currentLocale) throws ProviderException {
        if (ResourceType.FOLDER_HASH.equals(resourceType)) {
            Content content;
            synchronized (this) {
                // Does not trigger a rebuild, so before the first ".list" load this finds no entry
                // and nothing extra is listed.
                content = mListResourcesCache.get(new DocumentName(folderName, ".list"));
            }
            if (content != null) {
                resourceInfos.add(new ResourceInfo(0, folderName, new DocumentName(".list"), null, null, resourceType, -1, null,
                        null));
            }
        }
        // The wrapped provider is always asked as well, so any ".list" entry is added alongside
        // its results.
        super.listProjectResources(resourceInfos, folderName, namePrefix, resourceType, validAt, recurseSubdirectories,
                currentLocale);
    }

    @Override
    public IResourceStorage getStorage() {
        // Created once and reused; the listener is attached only here, so change events reach this
        // provider only after getStorage has been called.
        if (mWorkspaceResourceProviderStorage == null) {
            mWorkspaceResourceProviderStorage = new WorkspaceListResourceProviderStorage(this.mListResourcesCache);
            mResourceChangeListener = new IResourceChangeListener() {
                public void resourceChanged(DocumentName[] resourceNames) {
                    mTimestamp = new Date();
                    mNeedRebuildListResourcesCache.set(true);
                }

                @Override
                public void resourceChanged(DocumentName resourceName) {
                    mTimestamp = new Date();
                    mNeedRebuildListResourcesCache.set(true);
                }

                // Unlike the change callbacks, this keeps the current timestamp and only forces a
                // rebuild.
                public void resourceCacheInvalidated() {
                    // resource cache was invalidated, set to rebuild the list resources cache
                    mNeedRebuildListResourcesCache.set(true);
                }
            };
            this.mWorkspaceResourceProviderStorage.addResourceChangeListener(mResourceChangeListener);
        }
        return mWorkspaceResourceProviderStorage;
    }

    @Override
    public void dispose() {
        // The listener is detached before the storage is disposed; a later getStorage call builds
        // a new storage over the same map.
        if (mWorkspaceResourceProviderStorage != null) {
            if (mResourceChangeListener != null) {
                this.mWorkspaceResourceProviderStorage.removeResourceChangeListener(mResourceChangeListener);
                mResourceChangeListener = null;
            }
            mWorkspaceResourceProviderStorage.dispose();
            mWorkspaceResourceProviderStorage = null;
        }
        super.dispose();
    }
}
