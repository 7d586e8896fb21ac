package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.resource.DocumentName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base class for all resource change events. The base functionality allows to establish a change event
 * delegation: if a changer has a delegate, all registered listeners are moved over to the delegate,
 * all events are delegated to that delegate, no new listeners can be registered at this changer.
 */
public class ResourceChanger
{
   /** Needed for thread safe operations */
   private final Set<IResourceChangeListener> mListeners =
      Collections.synchronizedSet(new HashSet<IResourceChangeListener>());

   /** If set, the events will be delegated to that changer: so there is a single point firing the events */
   private ResourceChanger mDelegate;

   /**
    * Once a delegate is set, listeners go to the delegate and this changer's own set stays empty.
    */
   public void addResourceChangeListener(IResourceChangeListener listener)
   {
      synchronized (mListeners)
      {
         if (mDelegate != null)
         {
            mDelegate.addResourceChangeListener(listener);
         }
         else
         {
            mListeners.add(listener);
         }
      }
   }

   public void removeResourceChangeListener(IResourceChangeListener listener)
   {
      if (mDelegate != null)
      {
         mDelegate.removeResourceChangeListener(listener);
      }
      else
      {
         mListeners.remove(listener);
      }
   }

   public void fireResourceChanged(DocumentName resourceName)
   {
      if (mDelegate != null)
      {
         mDelegate.fireResourceChanged(resourceName);
      }
      else
      {
         // The listeners are copied before the loop, so a listener may add or remove listeners
         // while handling the event without disturbing the iteration.
         List<IResourceChangeListener> listeners
            = new ArrayList<IResourceChangeListener>(mListeners.size());
         listeners.addAll(mListeners);
         for (int i = 0; i < listeners.size(); i++)
         {
            listeners.get(i).resourceChanged(resourceName);
         }
      }
   }

   public void fireResourceChanged(DocumentName[] resourceNames)
   {
      if (mDelegate != null)
      {
         mDelegate.fireResourceChanged(resourceNames);
      }
      else
      {
         List<IResourceChangeListener> listeners
            = new ArrayList<IResourceChangeListener>(mListeners.size());
         listeners.addAll(mListeners);
         for (int i = 0; i < listeners.size(); i++)
         {
            listeners.get(i).resourceChanged(resourceNames);
         }
      }
   }

   public void fireResourceCacheInvalidated()
   {
      if (mDelegate != null)
      {
         mDelegate.fireResourceCacheInvalidated();
      }
      else
      {
         List<IResourceChangeListener> listeners
            = new ArrayList<IResourceChangeListener>(mListeners.size());
         listeners.addAll(mListeners);
         for (int i = 0; i < listeners.size(); i++)
         {
            listeners.get(i).resourceCacheInvalidated();
         }
      }
   }

   /**
    * Set another changer to take over the control over this changer: if the delegate is set,
    * no fireResourceChanged event is executed on this changer anymore. Any caller of the methods
    * {@link #fireResourceChanged(DocumentName)} or {@link #fireResourceChanged(DocumentName[])} will refer
    * to the delegate.
    * Any event listeners will-be moved to the new changer, no new listeners should be added to the old one since
    * the events are passed to the delegate and listeners may not be registered with this anywhere.
    * A change-propagation chain may be implemented easier.
    * @param delegate the new delegate which will receive the fire events
    */
   public void setDelegate(ResourceChanger delegate)
   {
      // Listeners are moved to the delegate before the delegate is set. A later call to
      // setDelegate finds none to move. The delegate must not be null. Events and registrations
      // pass along the chain to the first changer that has no delegate.
      synchronized (mListeners)
      {
         for (IResourceChangeListener listener : mListeners)
         {
            delegate.addResourceChangeListener(listener);
         }
         mListeners.clear();
         mDelegate = delegate;
      }
   }
}
