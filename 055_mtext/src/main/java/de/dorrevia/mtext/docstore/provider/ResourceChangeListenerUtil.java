/*
 * Registers or unregisters a resource change listener on a resource provider. It does this on the
 * provider itself when that provider is an IResourceChanger, and on the storage the provider
 * returns. The public add and remove methods differ only in the flag they pass to the shared
 * private helpers.
 */
package de.dorrevia.mtext.docstore.provider;

public class ResourceChangeListenerUtil
{
   private static void installListener(IResourceChanger changer, IResourceChangeListener listener,
      boolean install)
   {
      if (install)
      {
         changer.addResourceChangeListener(listener);
      }
      else
      {
         changer.removeResourceChangeListener(listener);
      }
   }

   private static void installListener(IResourceProvider resourceProvider,
      IResourceChangeListener listener, boolean install)
   {
      // A provider that is a changer and also has storage gets the listener on both objects. A
      // null provider does nothing, because the instanceof test fails and the storage stays null.
      if (resourceProvider instanceof IResourceChanger)
      {
         installListener((IResourceChanger) resourceProvider, listener, install);
      }
      try
      {
         // A provider that throws UnsupportedOperationException from getStorage is treated like
         // one without storage. Only its own changer registration, if any, takes place.
         IResourceStorage storage = resourceProvider == null ? null : resourceProvider.getStorage();
         if (storage != null)
         {
            installListener(storage, listener, install);
         }
      }
      catch (UnsupportedOperationException e)
      {
         // Provider offers no storage
      }
   }

   public static void addResourceChangeListener(IResourceProvider resourceProvider,
      IResourceChangeListener listener)
   {
      installListener(resourceProvider, listener, true);
   }

   public static void removeResourceChangeListener(IResourceProvider resourceProvider,
      IResourceChangeListener listener)
   {
      installListener(resourceProvider, listener, false);
   }
}
