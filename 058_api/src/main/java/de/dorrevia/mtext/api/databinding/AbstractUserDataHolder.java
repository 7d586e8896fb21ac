/*
 * Stores one arbitrary user object for UserDataHolder implementations to inherit; the value is
 * null until it is set.
 */
package de.dorrevia.mtext.api.databinding;

public abstract class AbstractUserDataHolder implements UserDataHolder
{
   private Object mUserData;
   
   @Override
   public Object getUserData()
   {
      return mUserData;
   }

   @Override
   public void setUserData(Object userData)
   {
      mUserData = userData;
   }

}
