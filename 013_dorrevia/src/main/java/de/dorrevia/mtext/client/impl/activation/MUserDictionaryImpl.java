/*
 * Abstract base for dictionaries: a user object keyed by an integer and always created active. The
 * constructor stores the name, parent key and read-only flag once in DicitionaryProperties.
 * isReadOnly combines the stored flag with the parent key, so a dictionary whose parent key is -1
 * is always read-only. -1 is also the fallback when no parent key is stored.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.clientserver.userprops.DicitionaryProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserDictionary;

/**
 * MUserDictionaryImpl base on MUserObjectImpl and implements MUserDictionary
 * 
 */

public abstract class MUserDictionaryImpl extends MUserObjectImpl implements MUserDictionary {

  public MUserDictionaryImpl(int key, String name, int parentKey, boolean readOnly) {
    super(Integer.valueOf(key), true);
    mUserProperties = new DicitionaryProperties();
    mUserProperties.setProperty(null, UserProperty.NAME, name);
    mUserProperties.setProperty(null, UserProperty.PARENTKEY, Integer.valueOf(parentKey));
    mUserProperties.setProperty(null, UserProperty.READONLY, Boolean.valueOf(readOnly));
  }

  @Override
  public String toString() {
    return "MUserDictionary(" + mKey + ")  ";
  }

  // ///////////////////////////////////////////////////////////
  // Interface Implementation
  // ///////////////////////////////////////////////////////////

  @Override
  public String getName() {
    return getUserProperties().getProperty(UserProperty.NAME, "");
  }

  @Override
  public int getParentKey() {
    return getUserProperties().getProperty(UserProperty.PARENTKEY, Integer.valueOf(-1)).intValue();
  }

  @Override
  public boolean isReadOnly() {
    // Parent key -1 forces read-only regardless of the stored flag: parentKey 7 with readOnly
    // false gives false, while parentKey -1 with readOnly false gives true.
    if (getParentKey() == -1 || super.isReadOnly()) {
      return true;
    }

    return false;
  }

  @Override
  public UserProperties getUserProperties() {
    return mUserProperties;
  }
}
