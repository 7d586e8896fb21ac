/*
 * Common base for user objects that holds the key, the property map and an active flag. Equality
 * and hash code depend only on the concrete class and the key. When a property map is present,
 * activity is derived from VALID_ALWAYS, VALID_FROM and VALID_TO; otherwise the plain flag
 * decides. setActive writes those properties so that later getIsActive calls agree with it.
 * Subclasses supply getUserProperties and the object type.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserObject;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public abstract class MUserObjectImpl implements MUserObject {
  protected Object mKey;

  protected UserProperties mUserProperties;

  protected boolean mActive;

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Only the key feeds the hash, matching equals, so changing the key through setKey while the
    // object sits in a hash-based collection leaves it in the wrong bucket.
    result = prime * result + ((mKey == null) ? 0 : mKey.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Exact class comparison, so a company and a department with the same key are not equal.
    if (getClass() != obj.getClass())
      return false;
    MUserObjectImpl other = (MUserObjectImpl) obj;
    if (mKey == null) {
      if (other.mKey != null)
        return false;
    } else if (!mKey.equals(other.mKey))
      return false;
    return true;
  }

  /**
   * Checks the key of the object is a new object
   * 
   * @param keyObj
   * @return true if key represents new object, else false
   */
  public static boolean isNewKey(Object keyObj) {
    // Numeric strings are parsed: "-12" gives -12 and counts as new, "-9" does not. A non-numeric
    // string such as a GUID, or any other type, gives false.
    Integer key = null;
    if (keyObj instanceof String) {
      try {
        key = Integer.parseInt(((String) keyObj));
      } catch (NumberFormatException e) {
        return false;
      }
    } else if (keyObj instanceof Integer) {
      key = ((Integer) keyObj);
    }

    // keys of -10 and below mark objects not yet stored
    return key == null ? false : key.intValue() <= -10;
  }

  @Override
  public boolean isNew() {
    return isNewKey(mKey);
  }

  /**
   * @param key
   * @param active
   */
  public MUserObjectImpl(Object key, boolean active) {
    this.mKey = key;
    this.mActive = active;
  }

  // ///////////////////////////////////////////////////////////
  // Interface Implementation
  // ///////////////////////////////////////////////////////////

  @Override
  public boolean getIsActive() {
    // VALID_ALWAYS decides first: absent means the constructor's flag, true means active, and
    // false means the validity window below is checked.
    if (mUserProperties != null) {
      GregorianCalendar now = new GregorianCalendar();
      // A missing VALID_FROM leaves from at now, and a missing VALID_TO leaves to at a moment no
      // earlier than now, so a missing bound never excludes the object.
      Calendar from = (Calendar) now.clone();
      Date dt = (Date) mUserProperties.getProperty(UserProperty.VALID_FROM, null);
      if (dt != null)
        from.setTime(dt);

      Calendar to = new GregorianCalendar();
      dt = (Date) mUserProperties.getProperty(UserProperty.VALID_TO, null);
      if (dt != null)
        to.setTime(dt);

      Boolean validAlways = (Boolean) mUserProperties.getProperty(UserProperty.VALID_ALWAYS, null);
      if (validAlways == null) {
        return mActive;
      } else if (validAlways.booleanValue() == true) {
        return true;
      } else {
        // not valid always: check the validity period
        if (from.compareTo(now) > 0 || (to.compareTo(now) < 0 && to.getTimeInMillis() != 0)) {
          return false;
        } else
          return true;
      }
    }
    return mActive;
  }

  @Override
  public Object getKey() {
    return mKey;
  }

  @Override
  public void setKey(Object id) {
    mKey = id;
  }

  @Override
  public abstract ObjectType getObjectType();

  @Override
  public abstract UserProperties getUserProperties();

  @Override
  public boolean isDeleted() {
    if (mUserProperties != null && mUserProperties.getProperty(UserProperty.DELETED, Boolean.valueOf(false))) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void setActive(boolean value) {
    if (value == true) {
      getUserProperties().setProperty(getUserProperties(), UserProperty.VALID_ALWAYS, Boolean.valueOf(true), false);
    } else {
      // Deactivation stores VALID_TO as 00:00:00.000 on the previous day, so the window has
      // already ended; on the first of a month, day 0 rolls back to the last day of the month
      // before.
      Calendar calendar = new GregorianCalendar();
      calendar.set(Calendar.MILLISECOND, 0);
      calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH) - 1,
          0 , 0, 0);
      getUserProperties().setProperty(getUserProperties(), UserProperty.VALID_TO, calendar.getTime(), false);
      getUserProperties().setProperty(getUserProperties(), UserProperty.VALID_ALWAYS, Boolean.valueOf(false), false);
    }

    mActive = value;
  }

  @Override
  public void setUserProperties(UserProperties u, boolean mergeExisting) {
    // Merges into the existing map only when asked and a map exists; otherwise the passed map
    // replaces the field, even when it is null.
    if (mergeExisting && mUserProperties != null) {
      mUserProperties.mergeProperties(u, false);
    } else {
      mUserProperties = u;
    }
  }

  @Override
  public String toString() {
    return "MUserObject(" + mKey + ")";
  }

  @Override
  public boolean isReadOnly() {
    return getUserProperties().getProperty(UserProperty.READONLY, Boolean.valueOf(false)).booleanValue();
  }

}
