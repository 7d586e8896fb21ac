/*
 * Keeps a ResourceCaches in step with notifications. Each changed name is converted to a
 * DocumentName and removed from the caches, one at a time for arrays. A full invalidation is
 * passed to the caches unchanged.
 */
package de.dorrevia.notifications.client.resource;

import de.dorrevia.mtext.docstore.provider.ResourceCaches;
import de.dorrevia.mtext.resource.DocumentName;

public class ResourceCachesEvictionListener implements ResourceChangedListener
{
	private final ResourceCaches mCaches;
	
	public ResourceCachesEvictionListener(ResourceCaches caches)
    {
		mCaches = caches;
    }

	public void resourceChanged(String resourceName)
	{
		DocumentName resourceDocName = DocumentName.fromResourceName(resourceName);
		mCaches.remove(resourceDocName);
	}
	
	public void resourceChanged(String[] resourceNames)
	{
		for (int i = 0; i < resourceNames.length; i++)
		{
			resourceChanged(resourceNames[i]);
		}
	}
	
	public void resourceCacheInvalidated()
	{
		mCaches.resourceCacheInvalidated();
	}

}
