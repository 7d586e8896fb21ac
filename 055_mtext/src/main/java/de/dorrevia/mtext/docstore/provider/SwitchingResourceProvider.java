/*
 * Routes each resource request either to the decorated local provider or to a remote provider,
 * with a third provider built from both used for favourites, preferences, system folders, simple
 * storage and folder versioning. getResourceProvider decides by resource type and, for model
 * search trees, by document name; most list, query, facet and project calls go straight to the
 * remote side. The remote provider and the combined provider are set together by
 * setRemoteResourceProvider. Cache drops and change notifications reach the decorated provider
 * through the superclass and then the remote provider.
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

/**
 * {@link IResourceProvider} that switches between the local and the remote resource provider
 * depending on the resource type.
 */
public class SwitchingResourceProvider
	extends ResourceProviderDecorator
	implements IResourceProvider, IResolvingResourceProvider
{
	/**
	 * Remote side of the switch; it answers queries, facets, project lists and the GUID.
	 */
	private IResourceProvider mRemoteResourceProvider;
	/**
	 * Built from the remote and the local provider, in that order; it serves favourites,
	 * preferences, system subfolders, simple storage and folder versioning.
	 */
	private IResourceProvider mDoubleBuffer;

	public SwitchingResourceProvider(IResourceProvider localResourceProvider, IResourceProvider remoteResourceProvider) {
		super(localResourceProvider);
		setRemoteResourceProvider(remoteResourceProvider);
	}

	/**
	 * Rebuilds mDoubleBuffer from the new remote provider, so the two fields never point at
	 * different remote providers. Setting mRemoteResourceProvider alone would leave mDoubleBuffer
	 * on the old one.
	 */
	public void setRemoteResourceProvider(IResourceProvider remoteResourceProvider) {
		mRemoteResourceProvider = remoteResourceProvider;
		mDoubleBuffer = new DoubleBufferResourceProvider(remoteResourceProvider, getDecorated());
	}

	public IResourceProvider getRemoteResourceProvider() {
		return mRemoteResourceProvider;
	}
	
	@Override
	public void setCheckReferencesAtResolve(boolean check) {
		// ignored
	}

	@Override
	public String getGUID() {
		// The GUID comes from the remote provider, not from the decorated local one.
		return mRemoteResourceProvider.getGUID();
	}

	@Override
	public ResourceVersion findValidVersion(DocumentName name, ResourceType resourceType, Date validAt, String versionHash) throws ProviderException {
		IResourceProvider provider = getResourceProvider(name, resourceType);
		return provider.findValidVersion(name, resourceType, validAt, versionHash);
	}

	@Override
	public void listResources(IResourceInfoCollection result, FolderName base, String namePrefix, ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale locale) throws ProviderException {
		// Template-related types are always listed remotely, whatever the base folder.
		boolean template = ResourceType.DOCUMENT_DATA_BINDING == resourceType
			|| ResourceType.TONIC_TEMPLATE == resourceType
			|| ResourceType.ALL_TEMPLATES == resourceType;
		
		IResourceProvider provider;
		// A null base is listed remotely. Otherwise the type is routed with a null name, so
		// MODEL_SEARCH_TREE lists go to the remote provider, because the name check in
		// getResourceProvider needs a name.
		if (template || base == null)
			provider = mRemoteResourceProvider;
		else
			provider = getResourceProvider(null, resourceType);
			
		provider.listResources(result, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
	}

	@Override
	public DocumentName resolveResourceName(FolderName base, DocumentName name, ResourceType resourceType, Date validAt) throws ProviderException {
		IResourceProvider provider = getResourceProvider(name, resourceType);
		return provider.resolveResourceName(base, name, resourceType, validAt);
	}

	@Override
	public <T extends IResource> void loadResources(FolderName base, DocumentName namePattern, ResourceType resourceType, String password, Date validAt, Collection<T> result) throws ProviderException {
		IResourceProvider provider = getResourceProvider(namePattern, resourceType);
		provider.loadResources(base, namePattern, resourceType, password, validAt, result);
	}

	@Override
	public IResource loadResource(FolderName base, DocumentName name, ResourceType resourceType, String password, Date validAt, String versionHash) throws ProviderException {
		IResourceProvider provider = getResourceProvider(name, resourceType);
		return provider.loadResource(base, name, resourceType, password, validAt, versionHash);
	}

	@Override
	public void dropCaches() {
		// Clears the decorated provider's caches first, then the remote one's. Caches held inside
		// mDoubleBuffer are not cleared directly here.
		super.dropCaches();

		mRemoteResourceProvider.dropCaches();
	}

	@Override
	public List<ResourceInfo> executeQuery(FolderName projectName, Locale language, ResourceType resourceType, ListFilter query) throws ProviderException {
		return getRemoteResourceProvider().executeQuery(projectName, language, resourceType, query);
	}

	@Override
	public List<ResourceInfo> executeQuery(FolderName[] folders, boolean includeProjectSubfolders, Locale language, ResourceType resourceType, ListFilter query) throws ProviderException {
		return getRemoteResourceProvider().executeQuery(folders, includeProjectSubfolders, language, resourceType, query);
	}

	@Override
	public IFacet[] getFacetValues(FolderName project, ResourceType resourceType, VirtualTreeListFilter filter, Locale locale) throws ProviderException {
		return getRemoteResourceProvider().getFacetValues(project, resourceType, filter, locale);
	}

	@Override
	public FolderName[] listSubfolders(FolderName folder, boolean recursive) throws ProviderException, ResourceNotFoundException {
		// System folders are listed through the combined provider. All other folders are listed
		// remotely. A null folder throws here.
		if (folder.isSystemFolder())
			return mDoubleBuffer.listSubfolders(folder, recursive);
		else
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

	/**
	 * Chooses the target of a single-resource call. MODEL_SEARCH_TREE stays local only when the
	 * name is "modelsearchtree.mst" or its folder contains ".modelsearchtree"; a null name sends
	 * it remote. FAVOURITE and PREFERENCES go to the combined provider, and every other type goes
	 * to the local provider.
	 */
	protected IResourceProvider getResourceProvider(DocumentName name, ResourceType resourceType) {
		switch(resourceType) {
			case MODEL_SEARCH_TREE:
				// FIXME: how can we find out if a model index is searched?
				if (name != null && ("modelsearchtree.mst".equals(name.getName()) || name.getFolder().contains(".modelsearchtree")))
					return getDecorated();
				return mRemoteResourceProvider;

			case FAVOURITE:
			case PREFERENCES:
				return mDoubleBuffer;
			
			default:
				return getDecorated();
		}
	}

	/**
	 * Creates a fresh switching provider from two factories, one for each side.
	 */
	public static class Factory implements IResourceProviderFactory {
		private final IResourceProviderFactory mTemplateResourceProviderFactory;
		private final IResourceProviderFactory mModelResourceProviderFactory;

		/**
		 * Note the argument order: the model factory comes first and supplies the local provider,
		 * and the template factory supplies the remote one.
		 */
		public Factory(IResourceProviderFactory modelResourceProviderFactory, IResourceProviderFactory templateResourceProviderFactory) {
			mTemplateResourceProviderFactory = templateResourceProviderFactory;
			mModelResourceProviderFactory = modelResourceProviderFactory;
		}
		
		@Override
		public IResourceProvider newResourceProvider() {
			return new SwitchingResourceProvider(mModelResourceProviderFactory.newResourceProvider(), mTemplateResourceProviderFactory.newResourceProvider());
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

		// The remote provider is told about changes only if it listens for them. The superclass
		// call before it handles the decorated side.
		if (mRemoteResourceProvider instanceof IResourceChangeListener)
			((IResourceChangeListener)mRemoteResourceProvider).resourceCacheInvalidated();
	}

	@Override
	public void resourceChanged(DocumentName resourceName) {
		super.resourceChanged(resourceName);

		if (mRemoteResourceProvider instanceof IResourceChangeListener)
			((IResourceChangeListener)mRemoteResourceProvider).resourceChanged(resourceName);
	}

	@Override
	public void resourceChanged(DocumentName[] resourceNames) {
		super.resourceChanged(resourceNames);

		if (mRemoteResourceProvider instanceof IResourceChangeListener)
			((IResourceChangeListener)mRemoteResourceProvider).resourceChanged(resourceNames);
	}
}
