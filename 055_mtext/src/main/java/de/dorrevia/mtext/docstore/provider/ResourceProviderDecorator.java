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

/**
 * Base for providers that wrap another provider and forward each call to it. Decorators form a
 * chain through getDecorated that ends at the first provider that is not a decorator.
 */
public class ResourceProviderDecorator extends AbstractResourceProvider implements IResourceChangeListener,
	IDisposableResourceProvider, IResourceChanger, IResourcesTimestampProvider
{
	public enum DecorateMode
	{
		/**
		 * Add the decorator to the beginning of the provider list.
		 */
		FIRST,
		/**
		 * Add the decorator to the end of the provider list.
		 */
		LAST,
		/**
		 * Add the decorator before the first non-resolving provider in the list.
		 */
		FIRST_NONRESOLVING
	};

	/**
	 * Null only after the protected constructor. The storage getters, findValidVersion and
	 * dropCaches check for null; the plain forwarding methods do not.
	 */
	private IResourceProvider mDecorated;

	public ResourceProviderDecorator(IResourceProvider decorated)
	{
		setDecorated(decorated);
	}

	protected ResourceProviderDecorator()
	{
		setDecorated(null);
	}

	/**
	 * Decorate a {@link IResourceProvider}.
	 * 
	 * @param provider the decorator to be added.
	 * @param decorated the {@link IResourceProvider} to be decorated.
	 * @param decorateMode the decorate mode.
	 * @return the {@link ResourceProviderDecorator} that is the new head decorator of the chain.
	 */
	public static ResourceProviderDecorator decorate(ResourceProviderDecorator provider, IResourceProvider decorated,
		DecorateMode decorateMode)
	{
		// Example with chain A -> B -> P, where P is not a decorator, and new decorator D. FIRST
		// gives D -> A -> B -> P and returns D. LAST gives A -> B -> D -> P and returns A.
		ResourceProviderDecorator topDecorator = null;
		if (decorateMode != DecorateMode.FIRST)
		{
			ResourceProviderDecorator decorator = null;
			// LAST walks past every decorator. FIRST_NONRESOLVING stops at the first decorator
			// that is not an IResolvingResourceProvider.
			while ((decorated instanceof ResourceProviderDecorator)
				&& ((decorateMode != DecorateMode.FIRST_NONRESOLVING) || (decorated instanceof IResolvingResourceProvider)))
			{
				decorator = (ResourceProviderDecorator) decorated;
				if (topDecorator == null)
					topDecorator = decorator;
				decorated = decorator.getDecorated();
			}
			// D takes over the remaining tail. The last decorator walked past, if any, is relinked
			// to point to D.
			provider.setDecorated(decorated);
			if (decorator != null)
				decorator.setDecorated(provider);
		}
		else
			provider.setDecorated(decorated);
		// The head stays the same unless nothing was walked past, in which case D becomes the
		// head.
		return topDecorator != null ? topDecorator : provider;
	}

	/**
	 * Undecorate a value added by {@link #decorate(ResourceProviderDecorator, IResourceProvider, DecorateMode)}.
	 * 
	 * @param decorator the decorator to be removed.
	 * @param decorated the {@link IResourceProvider} with the decorations.
	 * @return the decorated provider with the decorator removed. If the decorator is the first object in the list, the
	 *         remaining undecorated chain is returned.
	 */
	public static IResourceProvider undecorate(ResourceProviderDecorator decorator, IResourceProvider decorated)
	{
		// Example: removing D from A -> D -> P gives A -> P and returns A. Removing it from D -> A
		// -> P returns A. The removed decorator keeps its own link. If decorator is not in the
		// chain, nothing is relinked and the first non-decorator provider is returned.
		ResourceProviderDecorator previous = null;
		IResourceProvider top = null;
		while (decorated instanceof ResourceProviderDecorator)
		{
			ResourceProviderDecorator rpd = (ResourceProviderDecorator) decorated;
			// Compared by identity, not by equals.
			if (decorated == decorator)
			{
				if (previous != null)
					previous.setDecorated(rpd.getDecorated());
				return top != null ? top : rpd.getDecorated();
			}
			if (top == null)
				top = rpd;
			previous = rpd;
			decorated = rpd.getDecorated();
		}
		return decorated;
	}

	/**
	 * Get the topmost non-resolving decorated {@link IResourceProvider}.
	 * 
	 * @param rootProvider the root provider.
	 * @return the provider or the root provider if no such provider exists.
	 */
	public static IResourceProvider getNonresolvingProvider(IResourceProvider rootProvider)
	{
		// Skips leading resolving decorators and returns the first provider below them that is not
		// resolving. Returns rootProvider when rootProvider is not a resolving decorator, or when
		// the walk ends on a resolving provider that is not a decorator.
		IResourceProvider resourceProvider = rootProvider;
		while ((resourceProvider instanceof ResourceProviderDecorator)
			&& (resourceProvider instanceof IResolvingResourceProvider))
		{
			resourceProvider = ((ResourceProviderDecorator) resourceProvider).getDecorated();
			if (!(resourceProvider instanceof IResolvingResourceProvider))
				return resourceProvider;
		}
		return rootProvider;
	}

	/**
	 * Get the nearest resolving {@link IResourceProvider}
	 * 
	 * @param rootProvider the root provider.
	 * @return the provider or <code>null</code> if no such provider exists.
	 */
	public static IResolvingResourceProvider getResolvingProvider(IResourceProvider rootProvider)
	{
		// Only decorators are examined. A resolving provider that is not a decorator is never
		// returned; the method returns null instead.
		IResourceProvider resourceProvider = rootProvider;
		while (resourceProvider instanceof ResourceProviderDecorator)
		{
			if (resourceProvider instanceof IResolvingResourceProvider)
				return (IResolvingResourceProvider) resourceProvider;
			resourceProvider = ((ResourceProviderDecorator) resourceProvider).getDecorated();
		}
		return null;
	}

	@Override
	public IResource loadResource(FolderName base, DocumentName name, ResourceType resourceType, String password,
		Date validAt, String versionHash)
		throws ProviderException
	{
		return mDecorated.loadResource(base, name, resourceType, password, validAt, versionHash);
	}

	@Override
	public void listResources(IResourceInfoCollection collection, FolderName base, String namePrefix,
		ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale locale)
		throws ProviderException
	{
		mDecorated.listResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
	}
	
	@Override
	public void listProjectResources(IResourceInfoCollection collection, FolderName base, String namePrefix,
		ResourceType resourceType, Date validAt, boolean recurseSubdirectories, Locale locale) throws ProviderException
	{
		mDecorated.listProjectResources(collection, base, namePrefix, resourceType, validAt, recurseSubdirectories, locale);
	}

	@Override
	public DocumentName resolveResourceName(FolderName base, DocumentName name, ResourceType resourceType, Date validAt)
		throws ProviderException
	{
		return mDecorated.resolveResourceName(base, name, resourceType, validAt);
	}

	@Override
	public <T extends IResource> void loadResources(FolderName base, DocumentName name, ResourceType resourceType,
		String password, Date validAt, Collection<T> collection) throws ProviderException
	{
		mDecorated.loadResources(base, name, resourceType, password, validAt, collection);
	}

	public IResourceProvider getDecorated()
	{
		return mDecorated;
	}

	protected void setDecorated(IResourceProvider decorated)
	{
		mDecorated = decorated;
	}

	@Override
	public void resourceChanged(DocumentName resourceName)
	{
		// Notifications travel down only while each wrapped provider is a listener. The first
		// provider that is not a listener ends the cascade.
		if (mDecorated instanceof IResourceChangeListener)
		{
			IResourceChangeListener resourceChangeListener = (IResourceChangeListener) mDecorated;
			resourceChangeListener.resourceChanged(resourceName);
		}
	}

	@Override
	public void resourceChanged(DocumentName[] resourceNames)
	{
		if (mDecorated instanceof IResourceChangeListener)
		{
			IResourceChangeListener resourceChangeListener = (IResourceChangeListener) mDecorated;
			resourceChangeListener.resourceChanged(resourceNames);
		}
	}

	@Override
	public void resourceCacheInvalidated()
	{
		if (mDecorated instanceof IResourceChangeListener)
		{
			IResourceChangeListener resourceChangeListener = (IResourceChangeListener) mDecorated;
			resourceChangeListener.resourceCacheInvalidated();
		}
	}

	@Override
	public void dispose()
	{
		// Dispose cascades the same way, stopping at the first provider that is not disposable.
		if (mDecorated instanceof IDisposableResourceProvider)
		{
			IDisposableResourceProvider disposable = (IDisposableResourceProvider) mDecorated;
			disposable.dispose();
		}
	}

	@Override
	public IResourceStorage getStorage()
	{
		// The storage getters return null when nothing is wrapped instead of throwing.
		if (mDecorated == null)
			return null;
		return mDecorated.getStorage();
	}

	@Override
	public ISimpleResourceStorage getSimpleStorage()
	{
		if (mDecorated == null)
			return null;
		return mDecorated.getSimpleStorage();
	}

	@Override
	public IFolderVersioningProvider getFolderVersioningProvider()
	{
		return (mDecorated == null) ? null : mDecorated.getFolderVersioningProvider();
	}

	@Override
	public ResourceVersion findValidVersion(DocumentName name, ResourceType resourceType, Date validAt,
		String versionHash) throws ProviderException
	{
		// With nothing wrapped, this falls back to the inherited AbstractResourceProvider
		// behaviour.
		if (mDecorated == null)
			return super.findValidVersion(name, resourceType, validAt, versionHash);
		return mDecorated.findValidVersion(name, resourceType, validAt, versionHash);
	}

	@Override
	public void dropCaches()
	{
		if (mDecorated != null)
			mDecorated.dropCaches();
	}

	@Override
	public void addResourceChangeListener(IResourceChangeListener listener)
	{
		// Registration is passed to the wrapped provider. It is ignored when that provider is not
		// an IResourceChanger.
		if (mDecorated instanceof IResourceChanger)
			((IResourceChanger) mDecorated).addResourceChangeListener(listener);
	}

	@Override
	public void removeResourceChangeListener(IResourceChangeListener listener)
	{
		if (mDecorated instanceof IResourceChanger)
			((IResourceChanger) mDecorated).removeResourceChangeListener(listener);
	}

	@Override
	public List<ResourceInfo> executeQuery(FolderName projectName, Locale language, ResourceType resourceType,
		ListFilter query) throws ProviderException
	{
		return mDecorated.executeQuery(projectName, language, resourceType, query);
	}

	@Override
	public List<ResourceInfo> executeQuery(FolderName[] folders, boolean includeProjectSubfolders, Locale language,
		ResourceType resourceType, ListFilter query) throws ProviderException
	{
		return mDecorated.executeQuery(folders, includeProjectSubfolders, language, resourceType, query);
	}

	@Override
	public IFacet[] getFacetValues(FolderName project, ResourceType resourceType, VirtualTreeListFilter filter,
		Locale locale) throws ProviderException
	{
		return mDecorated.getFacetValues(project, resourceType, filter, locale);
	}

	@Override
	public IFacet[] getFacetValues(FolderName[] projects, boolean includeProjectSubfolders, ResourceType resourceType,
		VirtualTreeListFilter filter, Locale locale) throws ProviderException
	{
		return mDecorated.getFacetValues(projects, includeProjectSubfolders, resourceType, filter, locale);
	}

	@Override
	public FolderName[] listSubfolders(FolderName folder, boolean recursive) throws ProviderException,
		ResourceNotFoundException
	{
		return mDecorated.listSubfolders(folder, recursive);
	}

	@Override
	public FolderName[] listProjects() throws ProviderException, ResourceNotFoundException
	{
		return mDecorated.listProjects();
	}

	/**
	 * Get an unique provider identifier of the decorated provider.
	 * 
	 * @return the provider specific identifier.
	 */
	@Override
	public String getGUID()
	{
		return mDecorated.getGUID();
	}

	/**
	 * Get the content checksum.
	 * 
	 * @param validAt the timestamp to be checked. May be <code>null</code>.
	 * 
	 * @return the calculated checksum. This checksum can be used for checking if any resource managed by the provider
	 *         has changed. If <code>null</code> is returned, no checksum could be calculated.
	 */
	@Override
	public String getContentChecksum(Date validAt)
	{
		return mDecorated.getContentChecksum(validAt);
	}

	/**
	 * Get the most recent resource store timestamp.
	 * 
	 * @return the timestamp of the last change in the resource store. May be <code>null</code> if no timestamp can be
	 *         calculated.
	 */
	@Override
	public Date getCurrentResourceStoreTimestamp()
	{
		if (mDecorated instanceof IResourcesTimestampProvider)
			return ((IResourcesTimestampProvider) mDecorated).getCurrentResourceStoreTimestamp();
		return null;
	}

	@Override
	protected DocumentName fixNameExtension(DocumentName documentName, ResourceType resourceType)
	{
		// The wrapped provider's extension rule takes precedence. The inherited rule applies only
		// when the wrapped provider is not an AbstractResourceProvider.
		if (mDecorated instanceof AbstractResourceProvider)
			return ((AbstractResourceProvider) mDecorated).fixNameExtension(documentName, resourceType);
		return super.fixNameExtension(documentName, resourceType);
	}
}
