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
 * Resource store specific notification client. It combines the normal {@link NotificationClient}
 * functionality with useful helpers to automatically evict outdated resource caches.
 * 
 * @see #addResourceChangedListener(ResourceChangedListener)
 * @see ResourceCachesEvictionListener
 */
public class ResourceStoreNotificationClient
{
  private final NotificationClient mClient;

  private final List<ResourceChangedListener> mListeners =
                                                         new ArrayList<ResourceChangedListener>();

  private boolean mTerminateOnClose;

  /**
   * Standard constructor using an existing notification client.
   * <p>
   * The resource store-specific functionality are added on-top of the client.
   * 
   * @param client The notification client.
   */
  public ResourceStoreNotificationClient(NotificationClient client)
          throws NotificationClientRegisterException
  {
    mClient = client;
  }

  /**
   * This constructor takes underlying JMS setup into account. It will also create
   * {@link NotificationClient} and close it in {@link #unregister()} as well.
   * <p>
   * This constructor is not recommended to used by clients having their own notification client.
   * 
   * @param clientOptions Client connection options
   * @param serverOptions Server (notification server) communication options
   */
  public ResourceStoreNotificationClient(JMSCommunicationOptions clientOptions,
                                         JMSSenderOptions serverOptions)
          throws NotificationClientException
  {
    this(new NotificationClientImpl(clientOptions, serverOptions));
    // Set only here, so a client passed to the other constructor is never terminated by
    // unregister.
    mTerminateOnClose = true;
  }

  /**
   * One-stop method to bind a {@link ResourceCachesHolder} instance with the notification.
   * <p>
   * Specifically, this method will do the following:
   * <li>install a {@link ResourceCachesEvictionListener} for the listeners to change resources
   * <li>install a {@link ResourceChangerListenerAdapter} as resource changer for the resource
   * caches holder and as listener of this client.<br>
   * 
   * @param resourceCachesHolder The resource caches holder. Each of the resource caches will be
   *          evicted for changes received by notification.
   */
  public void bindWith(ResourceCachesHolder resourceCachesHolder)
  {
    // Listeners are called in the order added, so for each event the eviction listener runs before
    // the adapter.
    addResourceChangedListener(new ResourceCachesEvictionListener(
                                                                  resourceCachesHolder.getResourceCaches()));

    ResourceChangerListenerAdapter resourceChanger = new ResourceChangerListenerAdapter();
    this.addResourceChangedListener(resourceChanger);
    resourceCachesHolder.setResourceChanger(resourceChanger);
  }

  /**
   * Registers with the notification server.
   */
  public void register() throws NotificationClientRegisterException
  {
    // Each call adds a new listener instance, and unregister does not remove it.
    mClient.register(ComponentId.RESOURCESTORE);

    // start receiving notification messages
    mClient.addListener(new ResourceStoreNotificationListener());
  }

  /**
   * Unregisters from the notification server.
   */
  public void unregister() throws NotificationClientUnregisterException
  {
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

  /**
   * Notifies all clients that the resource cache has been invalidated.
   */
  public void notifyResourceCacheInvalidated() throws NotificationClientNotificationException
  {
    try
    {
      ResourceNotificationSerializer serializer = new ResourceNotificationSerializer();
      // The list may be null because the invalidate flag makes the serializer ignore it.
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

  /**
   * Notifies all receivers of {@link ResourceStoreNotificationListener} that resources have
   * changed.
   * 
   * @param changedResources All changed resources. Must not be <code>null</code>.
   * @throws NotificationClientNotificationException Cannot deliver notification.
   */
  public void notifyResourcesChanged(List<String> changedResources)
          throws NotificationClientNotificationException
  {
    try
    {
      ResourceNotificationSerializer serializer = new ResourceNotificationSerializer();
      // A null list fails with NullPointerException from the serializer, not with
      // NotificationClientNotificationException.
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
   * Notification of {@link ResourceStoreNotificationClient}.
   * 
   */
  private class ResourceStoreNotificationListener implements NotificationListener
  {
    @Override
    public void notify(NotificationEvent event)
    {
      // Events of other components are ignored.
      if (event.getComponentId().equals(ComponentId.RESOURCESTORE))
      {
        ResourceNotificationParser parser = new ResourceNotificationParser();
        try
        {
          parser.parse(event.getData());
        }
        catch (TransformerException e)
        {
          // A parse failure leaves notify as an unchecked exception and no listener is called for
          // that event.
          throw new RuntimeException(e);
        }

        boolean invalidateCaches = parser.getInvalidateCaches();
        // Stays null on invalidation; resourceChanged is only called in the other branch.
        String[] changedResources = null;
        if (invalidateCaches)
        {
          Debug.message("Full cache refresh.", 3);
        }
        else
        {

          List<String> list = parser.getChangedResources();
          // One array is built per event and passed to every listener, so changes a listener makes
          // to it are seen by the listeners after it.
          changedResources = list.toArray(new String[list.size()]);
        }
        // A listener that adds or removes listeners during dispatch makes the ArrayList iterator
        // throw ConcurrentModificationException.
        for (ResourceChangedListener listener : mListeners)
        {
          if (invalidateCaches)
          {
            listener.resourceCacheInvalidated();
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

  /**
   * Adds a listener which is informed on any changes to the resource store.
   */
  public void addResourceChangedListener(ResourceChangedListener listener)
  {
    // Duplicates are kept; a listener added twice is notified twice per event.
    mListeners.add(listener);
  }

  /**
   * Removes the listener as added to {@link #addResourceChangedListener(ResourceChangedListener)}.
   */
  public void removeResourceChangedListener(ResourceChangedListener listener)
  {
    // Removes only the first equal entry.
    mListeners.remove(listener);
  }

  /**
   * If set, all messages to the notification server are secured with a secret hash.
   * 
   * @param databaseSecret Optional secret hash which must be shared with the notification server.
   */
  public void setDatabaseSecret(String databaseSecret)
  {
    // Only a NotificationClientImpl takes the secret; for any other client the call has no effect.
    if (mClient instanceof NotificationClientImpl)
    {
      ((NotificationClientImpl)mClient).setSecretHash(databaseSecret);
    }
  }

}
