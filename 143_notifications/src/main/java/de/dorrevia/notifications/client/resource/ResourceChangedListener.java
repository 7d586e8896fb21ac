package de.dorrevia.notifications.client.resource;

/**
 * Listener for changed resources.
 */
public interface ResourceChangedListener
{
	/**
	 * A resource has changed.
	 * @param resourceName the name of the resource
	 */
	public void resourceChanged(String resourceName);

	/**
	 * Several resources have changed.
	 * @param resourceNames the names of the resources
	 */
	public void resourceChanged(String[] resourceNames);
	
	/**
	 * All caches are invalid.
	 */
	public void resourceCacheInvalidated();
}
