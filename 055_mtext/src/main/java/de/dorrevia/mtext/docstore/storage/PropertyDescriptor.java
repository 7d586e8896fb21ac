package de.dorrevia.mtext.docstore.storage;

import java.util.Locale;

/**
 * The description of one value of a document property in one locale. Two descriptors are equal
 * when value and description are equal.
 */
public class PropertyDescriptor
{
  private final String mPropertyValue;
  private final String mValueDescription;
  private final Locale mLocale;

  public PropertyDescriptor(String propertyValue, String valueDescription, Locale locale)
  {
    mPropertyValue = propertyValue;
    mValueDescription = valueDescription;
    mLocale = locale;
  }

  public String getPropertyValue()
  {
    return mPropertyValue;
  }

  public String getValueDescription()
  {
    return mValueDescription;
  }

  /**
   * @return the locale of the description, null for the default locale
   */
  public Locale getLocale()
  {
    return mLocale;
  }

  public boolean hasDescription()
  {
    return mValueDescription != null && mValueDescription.length() > 0;
  }

  public int hashCode()
  {
    return (mPropertyValue == null ? 0 : mPropertyValue.hashCode()) * 31
        + (mValueDescription == null ? 0 : mValueDescription.hashCode());
  }

  public boolean equals(Object object)
  {
    if (this == object)
      return true;
    if (!(object instanceof PropertyDescriptor))
      return false;
    PropertyDescriptor other = (PropertyDescriptor) object;
    return equal(mPropertyValue, other.mPropertyValue) && equal(mValueDescription, other.mValueDescription);
  }

  private static boolean equal(String a, String b)
  {
    return a == null ? b == null : a.equals(b);
  }

  public String toString()
  {
    return mPropertyValue + "=" + mValueDescription;
  }
}
