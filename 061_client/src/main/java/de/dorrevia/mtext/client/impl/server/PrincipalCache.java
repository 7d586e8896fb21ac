package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.util.misc.ObjectCache;

/**
 * Class which caches PrincipalImpl objects. The size of the cache is limited.
 */
public class PrincipalCache extends ObjectCache {

   /**
    * Creates a new cache.
    * 
    * @param size the maximum number of entries in the cache
    */
   public PrincipalCache(int size) {
      super(size);
   }

   /**
    * Keys hold their own GUID. A principal changed by updateInfo stays cached under its old key.
    */
   public void put(PrincipalKey key, PrincipalImpl info) {
      super.put(key, info);
   }

   public PrincipalImpl remove(PrincipalKey key) {
      return (PrincipalImpl) super.remove(key);
   }

   public PrincipalImpl get(PrincipalKey key) {
      return (PrincipalImpl) super.get(key);
   }
}
