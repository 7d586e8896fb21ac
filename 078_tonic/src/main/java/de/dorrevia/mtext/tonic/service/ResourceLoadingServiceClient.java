/*
 * Extends the abstract loading service so that it remembers failed keys. Each failure event first
 * notifies listeners through the base class and then records the key in an insertion-ordered set
 * that hasFailed consults; keys are never removed from it.
 */
package de.dorrevia.mtext.tonic.service;

import de.dorrevia.mtext.tonic.resource.AbstractResourceLoadingService;
import de.dorrevia.mtext.tonic.resource.ResourceLoadListener;

import java.util.LinkedHashSet;
import java.util.Set;

public abstract class ResourceLoadingServiceClient<K, V, L extends ResourceLoadListener<K, V>> extends AbstractResourceLoadingService<K, V, L>
{
   // Fields =====================================================================================================
   private final Set<K> mFailedResources = new LinkedHashSet<K>();

   // Public Methods =============================================================================================
   @Override
   public void fireResourceLoadFailed(final K key)
   {
      super.fireResourceLoadFailed(key);
      // The key is recorded after the super call, so listeners notified of a first failure still
      // see hasFailed return false.
      mFailedResources.add(key);
   }

   public boolean hasFailed(final K key)
   {
      return mFailedResources.contains(key);
   }
}
