/*
 * Resource whose metadata, existence and user roles are all read through one resource provider.
 * Metadata is loaded on first request into the inherited metadata store and reused after that. A
 * metadata tree is loaded fresh on every call. The existence check lists the resource's folder and
 * looks for an entry with the same full name. Subclasses supply the metadata key that holds user
 * roles.
 */
package de.dorrevia.mtext.format.resource;

import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.ResourceMetadata;
import de.dorrevia.mtext.docstore.model.project.ResourceBase;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.format.datamapping.MetadataBuilder;
import de.dorrevia.mtext.format.dataprovider.MetadataNodeInstance;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataImpl;
import de.dorrevia.mtext.format.dataprovider.ResourceMetadataProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.util.MultiProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class SearchTreeResource extends ResourceBase
{
	/**
	 * Provider used by every lookup in this class: metadata loading, the existence listing and
	 * tree building.
	 */
	protected final IResourceProvider mResourceProvider;

	public SearchTreeResource(String projectName, String name, IResourceProvider resourceProvider)
	{
		super(projectName, name);
		mResourceProvider = resourceProvider;
	}

	public SearchTreeResource(DocumentName fullName, IResourceProvider resourceProvider)
	{
		super(fullName);
		mResourceProvider = resourceProvider;
	}

	private void readMetadata(IResourceProvider resourceProvider, MultiProperties metadata)
		throws ProviderException, IOException
	{
		// Loads the metadata node for this resource's full name and type, then flattens it into
		// the given properties with an empty key prefix.
		DocumentName documentName = new DocumentName(getFullName());
		MetadataNodeInstance node = ResourceMetadataProvider.loadResourceMetadata(documentName, getResourceType(),
			mResourceProvider);
		ResourceMetadataImpl.readMetadata("", node, metadata, true);
	}

	public ResourceMetadata getMetadata()
		throws MTextCommunicationException
	{
		return getMetadata(false);
	}

	/**
	 * Metadata is read only while isMetadataSet is false, so later calls reuse the store filled on
	 * the first call.
	 */
	public ResourceMetadata getMetadata(boolean includeEmpty)
		throws MTextCommunicationException
	{
		if (!isMetadataSet())
		{
			try
			{
				readMetadata(mResourceProvider, _getMetadata());
			}
			catch (ProviderException e)
			{
				// Provider and I/O failures are wrapped the same way, so callers only handle
				// MTextCommunicationException.
				throw new MTextCommunicationException("Error reading metadata: " + e.getMessage(), e);
			}
			catch (IOException e)
			{
				throw new MTextCommunicationException("Error reading metadata: " + e.getMessage(), e);
			}
		}
		MultiProperties result = _getMetadata();
		if (!includeEmpty)
			result = result.clone(false);
		return new ResourceMetadataImpl(result);
	}

	@Override
	public boolean checkExists()
	{
		ArrayList<ResourceInfo> ri = new ArrayList<ResourceInfo>();
		DocumentName dn = new DocumentName(getFullName());
		try
		{
			// The listing is filtered by folder, name and type, and a provider error is swallowed,
			// leaving the list empty.
			mResourceProvider.listProjectResources(ri, dn.getFolderName(), getName(), mResourceType, null, false, null);
		}
		catch (ProviderException e)
		{
			// a provider error leaves the list empty, so the resource counts as not found
		}
		// Only an entry whose full name equals this resource's name counts as a match.
		for (int i = 0; i < ri.size(); i++)
		{
			ResourceInfo r = ri.get(i);
			if (dn.equals(r.getFullName()))
				return true;
		}
		return false;
	}

	@Override
	public Existence exists()
	{
		// Only two outcomes are produced: VERIFIED when the listing matched, otherwise NOT_FOUND.
		return checkExists() ? Existence.VERIFIED : Existence.NOT_FOUND;
	}

	@Override
	public MultiProperties getMetadataTree()
		throws MTextCommunicationException
	{
		try
		{
			// Unlike getMetadata, nothing is cached here, so each call reloads the node and builds
			// a new MultiProperties.
			DocumentName documentName = new DocumentName(getFullName());
			MetadataNodeInstance node = ResourceMetadataProvider.loadResourceMetadata(documentName, getResourceType(),
				mResourceProvider);
			MultiProperties result = new MultiProperties();
			MetadataBuilder.getDocumentProperties(result, node, true);
			return result;
		}
		catch (ProviderException e)
		{
			throw new MTextCommunicationException("Error reading metadata tree: " + e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw new MTextCommunicationException("Error reading metadata tree: " + e.getMessage(), e);
		}
	}

	/**
	 * Subclasses return the metadata key holding user roles; null or empty means the resource has
	 * no roles.
	 */
	protected abstract String getUserRolesMetadataKey();

	@Override
	public List<String> getUserRoles()
	{
		String key = getUserRolesMetadataKey();
		if (key == null || key.isEmpty())
			return Collections.emptyList();
		// Example: a key "roles" is looked up as "METADATA.ROLES".
		key = "METADATA." + key.toUpperCase();
		// Empty values are kept so role entries without text still appear. This may trigger the
		// first metadata load.
		Iterator<String> values = getMetadata(true).getValues(key);
		ArrayList<String> result = new ArrayList<String>();
		while (values.hasNext())
			result.add(values.next());
		return result;
	}
}
