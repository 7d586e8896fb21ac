package de.dorrevia.mtext.tonic.ui.common;

import java.util.Comparator;

/**
 * Named UI property value
 */
public interface UIPropertyValue
{
  String getPropertyName();

  String getPropertySmallIcon();

  Object getPropertyValue();

  /**
   * Orders property values by their property name
   */
  class UIPropertyValueComparator implements Comparator<UIPropertyValue>
  {
    public int compare(final UIPropertyValue o1, final UIPropertyValue o2)
    {
      // Names must not be null. String order is case-sensitive, so uppercase sorts before
      // lowercase.
      return o1.getPropertyName().compareTo(o2.getPropertyName());
    }
  }
}
