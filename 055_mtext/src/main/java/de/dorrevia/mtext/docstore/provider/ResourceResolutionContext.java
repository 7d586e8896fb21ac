/*
 * Tracks the current base folder while nested resources are loaded. Each entered resource is
 * loaded relative to the current base, and its own folder becomes the new base until it is left.
 */
package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceType;

import java.util.Date;
import java.util.Stack;

public class ResourceResolutionContext
{
	private final Stack<FolderName> mBaseStack;
	private final IResourceProvider mProvider;

	public ResourceResolutionContext(IResourceProvider provider, FolderName base)
	{
		mBaseStack = new Stack<>();
		mProvider = provider;
		setBase(base);
	}

	public void setBase(FolderName base)
	{
		mBaseStack.clear();
		mBaseStack.push(base);
	}

	public FolderName getBase()
	{
		return mBaseStack.peek();
	}

	public <T extends IResource> T enterResource(DocumentName name, ResourceType resourceType, String password,
		Date validAt, String versionHash) throws ProviderException
	{
		@SuppressWarnings("unchecked")
		T resource =
			(T) mProvider.loadResource(getBase(), name, resourceType, password, validAt, versionHash);
		// Nothing is pushed if loading throws, so a failed enter must not be paired with
		// leaveResource.
		mBaseStack.push(resource.getName().getFolderName());
		return resource;
	}

	public void leaveResource()
	{
		mBaseStack.pop();
		// The base given to setBase or the constructor must stay on the stack. Popping it throws,
		// and the stack is then left empty.
		if (mBaseStack.empty())
			throw new IllegalStateException("There is no current base folder.");
	}

	public <T extends IResource> T enterResource(DocumentName name, ResourceType resourceType)
		throws ProviderException
	{
		return enterResource(name, resourceType, null, null, null);
	}
}
