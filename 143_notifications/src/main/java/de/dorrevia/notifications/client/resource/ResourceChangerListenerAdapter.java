/*
 * Feeds resource notifications into the ResourceChanger events. Names become DocumentName values;
 * an array is fired as one event with an array of the same length and order. Cache invalidation is
 * fired unchanged.
 */
package de.dorrevia.notifications.client.resource;

import de.dorrevia.mtext.docstore.provider.ResourceChanger;
import de.dorrevia.mtext.resource.DocumentName;

public class ResourceChangerListenerAdapter extends ResourceChanger implements ResourceChangedListener 
{

	public ResourceChangerListenerAdapter()
    {
    }

	public void resourceChanged(String resourceName)
	{
		fireResourceChanged(DocumentName.fromResourceName(resourceName));
	}
	
	public void resourceChanged(String[] resourceNames)
	{
		DocumentName[] documents = new DocumentName[resourceNames.length];
		for (int i = 0; i < documents.length; i++)
		{
			documents[i] = DocumentName.fromResourceName(resourceNames[i]);
		}
		fireResourceChanged(documents);
	}
	
	public void resourceCacheInvalidated()
	{
		fireResourceCacheInvalidated();
	}

}
