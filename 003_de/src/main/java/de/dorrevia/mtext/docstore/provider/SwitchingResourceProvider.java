/*
 * Routes each resource provider call to one of three providers: the decorated local provider, a
 * remote provider, or a DoubleBufferResourceProvider built over both. Loads, name resolution and
 * version lookups choose by resource type in getResourceProvider. Listings also consider the base
 * folder and template types, while queries, facets, projects and project references always go
 * remote. Cache drops and change notifications reach the local chain through the superclass first,
 * then the remote provider. Swap the remote side only through setRemoteResourceProvider, because
 * it rebuilds the double buffer around the new provider.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IFacet;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.resource.ResourceVersion;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SwitchingResourceProvider extends ResourceProviderDecorator implements IResourceProvider,
        IResolvingResourceProvider {
    /**
     * Handles everything not served locally, and also supplies the GUID.
     */
    private IResourceProvider mRemoteResourceProvider;
    /**
     * Combines the remote and local providers and is rebuilt whenever the remote provider changes.
     * It serves favourites, preferences, system-folder subfolders, simple storage and folder
     * versioning.
     */
    private IResourceProvider mDoubleBuffer;

    public SwitchingResourceProvider(IResourceProvider localResourceProvider, IResourceProvider remoteResourceProvider) {
        super(localResourceProvider);
        setRemoteResourceProvider(remoteResourceProvider);
    }

    public void setRemoteResourceProvider(IResourceProvider remoteResourceProvider) {
        mRemoteResourceProvider = remoteResourceProvider;
        // Built right after the field assignment so both refer to the same remote provider; the
        // double buffer takes the remote provider first and the local one second.
        mDoubleBuffer = new DoubleBufferResourceProvider(remoteResourceProvider, getDecorated());
    }

    public IResourceProvider getRemoteResourceProvider() {
        return mRemoteResourceProvider;
    }

    @Override
    public String getGUID() {
        return mRemoteResourceProvider.getGUID();
    }

    @Override
    public ResourceVersion findValidVersion(DocumentName name, ResourceType resourceType, Date validAt,
            String versionHash) throws ProviderException {
        IResourceProvider provider = getResourceProvider(name, resourceType);
        return provider.findValidVersion(name, resourceType, validAt, versionHash);
    }

    @Override
    public void listResources(IResourceInfoCollection collection, FolderName base, String namePrefix,
            ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale locale)
            throws ProviderException {
        // Template-related types always list from the remote provider, as does any listing without
        // a base folder.
        boolean template = ResourceType.DOCUMENT_DATA_BINDING == resourceType
                || ResourceType.TONIC_TEMPLATE == resourceType || ResourceType.ALL_TEMPLATES == resourceType;
        // With a base and a non-template type, routing calls getResourceProvider with no name.
        // MODEL_SEARCH_TREE then lists remotely, FAVOURITE and PREFERENCES through the double
        // buffer, and other types locally. Example: GENERIC under a folder lists locally,
        // TONIC_TEMPLATE under the same folder remotely.
        IResourceProvider provider = !template && base != null
                ? getResourceProvider(null, resourceType)
                : mRemoteResourceProvider;
        provider.listResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
    }

    @Override
    public DocumentName resolveResourceName(FolderName base, DocumentName name, ResourceType resourceType, Date validAt)
            throws ProviderException {
        IResourceProvider provider = getResourceProvider(name, resourceType);
        return provider.resolveResourceName(base, name, resourceType, validAt);
    }

    @Override
    public <T extends IResource> void loadResources(FolderName base, DocumentName name, ResourceType resourceType,
            String password, Date validAt, Collection<T> collection) throws ProviderException {
        IResourceProvider provider = getResourceProvider(name, resourceType);
        provider.loadResources(base, name, resourceType, password, validAt, collection);
    }

    @Override
    public IResource loadResource(FolderName base, DocumentName name, ResourceType resourceType, String password,
            Date validAt, String versionHash) throws ProviderException {
        IResourceProvider provider = getResourceProvider(name, resourceType);
        return provider.loadResource(base, name, resourceType, password, validAt, versionHash);
    }

    @Override
    public void dropCaches() {
        // Clears the decorated local chain first, then the remote provider; the double buffer gets
        // no separate call here.
        super.dropCaches();
        mRemoteResourceProvider.dropCaches();
    }

    @Override
    public List<ResourceInfo> executeQuery(FolderName projectName, Locale language, ResourceType resourceType,
            ListFilter query) throws ProviderException {
        return getRemoteResourceProvider().executeQuery(projectName, language, resourceType, query);
    }

    @Override
    public List<ResourceInfo> executeQuery(FolderName[] folders, boolean includeProjectSubfolders, Locale language,
            ResourceType resourceType, ListFilter query) throws ProviderException {
        return getRemoteResourceProvider().executeQuery(folders,
                                                        includeProjectSubfolders,
                                                        language,
                                                        resourceType,
                                                        query);
    }

    @Override
    public IFacet[] getFacetValues(FolderName project, ResourceType resourceType, VirtualTreeListFilter filter,
            Locale locale) throws ProviderException {
        return getRemoteResourceProvider().getFacetValues(project, resourceType, filter, locale);
    }

    @Override
    public FolderName[] listSubfolders(FolderName folder, boolean recursive)
            throws ProviderException, ResourceNotFoundException {
        // System folders are listed through the double buffer and all others from the remote
        // provider; folder must not be null.
        if (folder.isSystemFolder()) {
            return mDoubleBuffer.listSubfolders(folder, recursive);
        }
        return getRemoteResourceProvider().listSubfolders(folder, recursive);
    }

    @Override
    public FolderName[] listProjects() throws ProviderException, ResourceNotFoundException {
        return getRemoteResourceProvider().listProjects();
    }

    @Override
    public Set<FolderName> getProjectReferences(FolderName project) throws ProviderException, ResourceNotFoundException {
        return getRemoteResourceProvider().getProjectReferences(project);
    }

    @Override
    public Set<FolderName> getReferencingProjects(FolderName project) throws ProviderException {
        return getRemoteResourceProvider().getReferencingProjects(project);
    }

    @Override
    public void setCheckReferencesAtResolve(boolean check) {

    }

    /**
     * MODEL_SEARCH_TREE stays local only for a resource named modelsearchtree.mst or one whose
     * folder contains .modelsearchtree; otherwise it goes remote, including when name is null.
     * FAVOURITE and PREFERENCES use the double buffer and every other type the local provider. A
     * null resourceType makes the switch throw a NullPointerException.
     */
    protected IResourceProvider getResourceProvider(DocumentName name, ResourceType resourceType) {
        switch (resourceType) {
        case MODEL_SEARCH_TREE: {
            if (name != null && ("modelsearchtree.mst".equals(name.getName())
                    || name.getFolder().contains(".modelsearchtree"))) {
                return getDecorated();
            }
            return mRemoteResourceProvider;
        }
        case FAVOURITE:
        case PREFERENCES: {
            return mDoubleBuffer;
        }
        default: {
            return getDecorated();
        }
        }
    }

    @Override
    public ISimpleResourceStorage getSimpleStorage() {
        return mDoubleBuffer.getSimpleStorage();
    }

    @Override
    public IFolderVersioningProvider getFolderVersioningProvider() {
        return mDoubleBuffer.getFolderVersioningProvider();
    }

    @Override
    public void resourceCacheInvalidated() {
        super.resourceCacheInvalidated();
        // The remote provider is notified only if it implements IResourceChangeListener; the local
        // side is notified through the superclass.
        if (mRemoteResourceProvider instanceof IResourceChangeListener) {
            ((IResourceChangeListener) mRemoteResourceProvider).resourceCacheInvalidated();
        }
    }

    @Override
    public void resourceChanged(DocumentName resourceName) {
        super.resourceChanged(resourceName);
        if (mRemoteResourceProvider instanceof IResourceChangeListener) {
            ((IResourceChangeListener) mRemoteResourceProvider).resourceChanged(resourceName);
        }
    }

    @Override
    public void resourceChanged(DocumentName[] resourceNames) {
        super.resourceChanged(resourceNames);
        if (mRemoteResourceProvider instanceof IResourceChangeListener) {
            ((IResourceChangeListener) mRemoteResourceProvider).resourceChanged(resourceNames);
        }
    }

    /**
     * Creates a fresh SwitchingResourceProvider on each call, pairing a new local provider from
     * the model factory with a new remote provider from the template factory.
     */
    public static class Factory implements IResourceProviderFactory {
        private final IResourceProviderFactory mTemplateResourceProviderFactory;
        private final IResourceProviderFactory mModelResourceProviderFactory;

        /**
         * The model factory comes first in the argument list, although the fields are assigned in
         * the other order.
         */
        public Factory(final IResourceProviderFactory modelResourceProviderFactory,
                final IResourceProviderFactory templateResourceProviderFactory) {
            super();
            mTemplateResourceProviderFactory = templateResourceProviderFactory;
            mModelResourceProviderFactory = modelResourceProviderFactory;
        }

        @Override
        public IResourceProvider newResourceProvider() {
            return new SwitchingResourceProvider(mModelResourceProviderFactory.newResourceProvider(),
                    mTemplateResourceProviderFactory.newResourceProvider());
        }

    }
}
