/*
 * Supplies a resource provider with no backing store. Name resolution, resource listing, loading
 * and subfolder listing each throw KernelNotAvailableException. The query and facet methods return
 * empty results instead of failing. The nested Factory hands out a fresh instance on each call,
 * and each instance reports an identifier built from its class name and hash code.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.VirtualTreeListFilter;
import de.dorrevia.mtext.docstore.provider.AbstractResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProviderFactory;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.resource.Facet;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IFacet;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Dummy implementation of resource provider interface; loading, resolving
 * and listing resources throw a KernelNotAvailableException.
 */
public class DummyResourceProvider extends AbstractResourceProvider {

	@Override
	public DocumentName resolveResourceName(FolderName folderName, DocumentName documentName,
			ResourceType resourceType, Date date) throws ProviderException {
		throw new KernelNotAvailableException();
	}

	@Override
	public void listResources(IResourceInfoCollection result,
			FolderName folderName, String pattern, ResourceType resourceType,
			Date date, boolean recursive, Locale preferredLocale) throws ProviderException {
		throw new KernelNotAvailableException();
	}

	@Override
	public IResource loadResource(FolderName folderName, DocumentName name,
			ResourceType resourceType, String password,
			Date date, String versionHash)
			throws ProviderException {
		throw new KernelNotAvailableException();
	}
	
	/**
	 * Creates a new DummyResourceProvider on every call, so callers never share an instance.
	 */
	public static class Factory implements IResourceProviderFactory {

		@Override
		public IResourceProvider newResourceProvider() {
			return new DummyResourceProvider();
		}
	}

	@Override
	public List<ResourceInfo> executeQuery(FolderName[] folder, boolean includeSubfolders,
			Locale includeLanguage, ResourceType resourceType, ListFilter query) {
		// Returns an empty list rather than throwing, so callers that run queries see no matches
		// instead of an error.
		return Collections.emptyList();
	}

	@Override
	public IFacet[] getFacetValues(FolderName[] folder, boolean includeSubfolders,
			ResourceType resourceType, VirtualTreeListFilter query, Locale locale)
			throws ProviderException {
		// An empty Facet array, returned as IFacet[], reports that there are no facet values.
		return new Facet[0];
	}

	@Override
	public FolderName[] listSubfolders(FolderName folder, boolean recursive)
			throws ProviderException, ResourceNotFoundException {
		throw new KernelNotAvailableException();
	}

	@Override
	public String getGUID() {
		// Joins the simple class name and hashCode() with an underscore, for example
		// "DummyResourceProvider_12345".
		return getClass().getSimpleName() + "_" + hashCode();
	}

	@Override
	public String getContentChecksum(Date validAt) {
		// Null reports that no checksum is available, whatever the validity date.
		return null;
	}
}
