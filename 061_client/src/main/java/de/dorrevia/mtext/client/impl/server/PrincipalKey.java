package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.util.misc.ObjectCacheKey;

/**
 * Keys compare by GUID alone. The GUID must not be null, since hashCode and equals dereference it.
 */
public class PrincipalKey extends ObjectCacheKey {

   /** The guid of the matching principal object */
   String mGuid;

   /**
    * Creates a cache key for the principal with the given GUID.
    *
    * @param guid the GUID of the principal
    */
   public PrincipalKey(String guid) {
      mGuid = guid;
   }

   /**
    * Retrieve the hash code of this object.
    *
    * @return The hash code.
    */
   public int hashCode() {
      return mGuid.hashCode();
   }

   /**
    * Compares this object to another.
    *
    * @return A value indicating whether the two objects are equal.
    */
   public boolean equals(Object obj) {

      // compare references
      if (obj == this)
         return true;

      // verify that we are comparing with a PrincipalKey object
      if (obj instanceof PrincipalKey) {

         // equality depends on comparison of the guids
         return mGuid.equals(((PrincipalKey) obj).getGuid());
      }

      // Any other type, and null, is never equal.
      return false;
   }

   /**
    * Gets the GUID key.
    *
    * @return the GUID key
    */
   public String getGuid() {
      return mGuid;
   }
}
