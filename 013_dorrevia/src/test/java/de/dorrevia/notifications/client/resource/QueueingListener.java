package de.dorrevia.notifications.client.resource;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/** Test helper: queues what it hears; a cache invalidation as an empty array. */
class QueueingListener implements ResourceChangedListener
{
	final BlockingQueue<String[]> received = new ArrayBlockingQueue<>(64);

	public void resourceChanged(String resourceName)
	{
		received.add(new String[] { resourceName });
	}

	public void resourceChanged(String[] resourceNames)
	{
		received.add(resourceNames);
	}

	public void resourceCacheInvalidated()
	{
		received.add(new String[0]);
	}
}
