/*
 * Adapts a caller-supplied java.util.Collection to IResourceInfoCollection by writing straight
 * into that collection, which is kept rather than copied, so callers see every added ResourceInfo.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.ResourceInfo;

import java.util.Collection;

public class ResourceInfoCollection implements IResourceInfoCollection
{
	private final Collection<ResourceInfo> mCollection;

	public ResourceInfoCollection(Collection<ResourceInfo> collection)
	{
		mCollection = collection;
	}

	@Override
	public boolean add(ResourceInfo resourceInfo)
	{
		return mCollection.add(resourceInfo);
	}

	@Override
	public void addAll(Collection<ResourceInfo> list)
	{
		mCollection.addAll(list);
	}
}
