/*
 * Broadcasts and receives resource-change notifications for the RESOURCESTORE component over a
 * NotificationClient. Outgoing messages are serialized and broadcast with no response expected.
 * register installs a listener that parses incoming RESOURCESTORE events and passes them to each
 * ResourceChangedListener, as a full invalidation or as an array of names. bindWith ties that list
 * to a cache holder. A client created here is also terminated by unregister.
 */
package de.dorrevia.notifications.client.resource;

import de.dorrevia.mtext.docstore.ResourceCachesHolder;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.notifications.api.ComponentId;
import de.dorrevia.notifications.api.NotificationEvent;
import de.dorrevia.notifications.api.NotificationResponseType;
import de.dorrevia.notifications.api.client.NotificationClient;
import de.dorrevia.notifications.api.client.NotificationClientException;
import de.dorrevia.notifications.api.client.NotificationClientNotificationException;
import de.dorrevia.notifications.api.client.NotificationClientRegisterException;
import de.dorrevia.notifications.api.client.NotificationClientUnregisterException;
import de.dorrevia.notifications.api.client.NotificationListener;
import de.dorrevia.notifications.client.NotificationClientImpl;
import de.dorrevia.notifications.client.jms.JMSCommunicationOptions;
import de.dorrevia.notifications.client.jms.JMSSenderOptions;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

/**
 * ResourceStoreNotificationClient offers an easy to use facade around the NotificationClient<br/>
 * interface. It can be used to notify and listen to changed resource objects.
 */
public class ResourceStoreNotificationClient
{
	/**
	 * Either passed in or built here; only a client built here is terminated by unregister.
	 */
	private final NotificationClient mClient;
	/**
	 * Listeners are called in the order they were added.
	 */
	private final List<ResourceChangedListener> mListeners = new ArrayList<ResourceChangedListener>();
	private boolean mTerminateOnClose;

	public ResourceStoreNotificationClient(NotificationClient client)
	        throws NotificationClientRegisterException
	{
		mClient = client;
	}

	/**
	 * Marks the client it creates as owned, so unregister also terminates it.
	 */
	public ResourceStoreNotificationClient(JMSCommunicationOptions clientOptions,
	        JMSSenderOptions serverOptions) throws NotificationClientException
	{
		this(new NotificationClientImpl(clientOptions, serverOptions));
		mTerminateOnClose = true;
	}

	/**
	 * Sets up the bindings so that received resource notifications evict the holder's caches
	 * and are forwarded to a resource changer installed at the holder.
	 */
	public void bindWith(ResourceCachesHolder resourceCachesHolder)
	{
		// Eviction is added before the changer adapter, so caches are cleared before
		// resource-changed events fire.
		addResourceChangedListener(new ResourceCachesEvictionListener(resourceCachesHolder
		        .getResourceCaches()));
		ResourceChangerListenerAdapter resourceChanger = new ResourceChangerListenerAdapter();
		addResourceChangedListener(resourceChanger);
		resourceCachesHolder.setResourceChanger(resourceChanger);
	}

	/**
	 * Starts listening at the server for notifications.
	 */
	public void register() throws NotificationClientRegisterException
	{
		mClient.register(ComponentId.RESOURCESTORE);
		// The listener is added only after register succeeds, and each call adds a new listener
		// instance.
		mClient.addListener(new ResourceStoreNotificationListener());
	}

	/**
	 * Stops listening at the server for notifications.
	 */
	public void unregister() throws NotificationClientUnregisterException
	{
		// terminate sits in finally, so an owned client ends even when unregistering fails.
		try
		{
			mClient.unregister(ComponentId.RESOURCESTORE);
		}
		finally
		{
			if (mTerminateOnClose)
			{
				mClient.terminate();
			}
		}
	}

	public void notifyResourceCacheInvalidated() throws NotificationClientNotificationException
	{
		try
		{
			ResourceNotificationSerializer serializer = new ResourceNotificationSerializer();
			// Sends only an "i" message; receivers then call resourceCacheInvalidated on their
			// listeners.
			byte[] data = serializer.serialize(null, true);
			mClient.broadcastNotification(NotificationEvent.ID_CLIENT_UNKNOWN,
			        ComponentId.RESOURCESTORE, NotificationResponseType.NONE, data);
		}
		catch (TransformerConfigurationException e)
		{
			throw new NotificationClientNotificationException(e);
		}
		catch (SAXException e)
		{
			throw new NotificationClientNotificationException(e);
		}
	}

	public void notifyResourcesChanged(List<String> changedResources)
	        throws NotificationClientNotificationException
	{
		try
		{
			ResourceNotificationSerializer serializer = new ResourceNotificationSerializer();
			// changedResources must be non-null here; each name becomes one "r" element.
			byte[] data = serializer.serialize(changedResources, false);
			mClient.broadcastNotification(NotificationEvent.ID_CLIENT_UNKNOWN,
			        ComponentId.RESOURCESTORE, NotificationResponseType.NONE, data);
		}
		catch (TransformerConfigurationException e)
		{
			throw new NotificationClientNotificationException(e);
		}
		catch (SAXException e)
		{
			throw new NotificationClientNotificationException(e);
		}
	}

	/**
	 * Listens to resource notifications and notifies all ResourceChangedListeners registered at the
	 * ResourceStoreNotificationClient.
	 * 
	 * @see ResourceStoreNotificationClient#addResourceChangedListener
	 */
	private class ResourceStoreNotificationListener implements NotificationListener
	{
		/**
		 * {@inheritDoc}
		 */
		public void notify(NotificationEvent event)
		{
			// Events of other components arriving on the same client are ignored.
			if (((Object) event.getComponentId()).equals(ComponentId.RESOURCESTORE))
			{
				ResourceNotificationParser parser = new ResourceNotificationParser();
				try
				{
					parser.parse(event.getData());
				}
				catch (TransformerException e)
				{
					// A malformed payload leaves notify as an unchecked exception, and no listener
					// is called.
					throw new RuntimeException(e);
				}
				boolean invalidateCaches = parser.getInvalidateCaches();
				String[] changedResources = null;
				// When the flag is set the names are not read, matching the serializer, which
				// writes either the flag or the names.
				if (invalidateCaches)
				{
					Debug.message("Full cache refresh.", 3);
				}
				else
				{
					List<String> list = parser.getChangedResources();
					// One array is shared by all listeners, so a change made by one listener is
					// seen by later listeners.
					changedResources = list.toArray(new String[list.size()]);
				}
				for (ResourceChangedListener listener : mListeners)
				{
					if (invalidateCaches)
					{
						listener.resourceCacheInvalidated();
						// The listener's class name is built only when tracing is enabled.
						if (Debug.isTraceEnabled())
						{
							Debug.message("cache refreshed at " + listener.getClass().toString(), 3);
						}
					}
					else
					{
						listener.resourceChanged(changedResources);
					}
				}
			}
		}
	}

	public void addResourceChangedListener(ResourceChangedListener listener)
	{
		mListeners.add(listener);
	}

	public void removeResourceChangedListener(ResourceChangedListener listener)
	{
		mListeners.remove(listener);
	}

	/**
	 * Only a NotificationClientImpl receives the secret; for other client types the call does
	 * nothing.
	 */
	public void setDatabaseSecret(String databaseSecret)
	{
		if (mClient instanceof NotificationClientImpl)
		{
			((NotificationClientImpl)mClient).setSecretHash(databaseSecret);
		}
	}
}
