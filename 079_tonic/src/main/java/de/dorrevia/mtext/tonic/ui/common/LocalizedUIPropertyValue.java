/*
 * Wraps a value as a UI element so it can be offered as a choice, with a display name and an
 * optional small icon. All three are kept as element properties, so equality is based on those
 * properties.
 */
package de.dorrevia.mtext.tonic.ui.common;

public class LocalizedUIPropertyValue extends UIElement implements UIPropertyValue {

  /**
   * Uses the value's toString as the display name. A null value therefore throws
   * NullPointerException here.
   */
  public LocalizedUIPropertyValue(final Object value) {
    this(value.toString(), value);
  }

  public LocalizedUIPropertyValue(final String name, final Object value) {
    this(name, null, value);
  }

  /**
   * Every constructor ends here. The small icon stays null unless it is given.
   */
  public LocalizedUIPropertyValue(final String name, final String smallIcon, final Object value) {
    setProperty(NAME, name);
    setProperty(SMALL_ICON, smallIcon);
    setProperty(VALUE, value);
  }

  @Override
  public String getPropertyName() {
    return getProperty(NAME);
  }

  @Override
  public String getPropertySmallIcon() {
    return getProperty(SMALL_ICON);
  }

  @Override
  public Object getPropertyValue() {
    return getProperty(VALUE);
  }

  /**
   * Two instances are equal only when they are of exactly the same class and their NAME,
   * SMALL_ICON and VALUE properties compare equal through equalProperties.
   */
  @Override
  public boolean equals(final Object obj) {
    if (obj == null) {
      return false;
    }
    if (getClass() == obj.getClass()) {
      return equalProperties((UIElement) obj);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  /**
   * Shows the display name, so a list of these renders by name.
   */
  @Override
  public String toString() {
    return getPropertyName();
  }

  public static final Property<String> NAME = new Property<String>("NAME");
  public static final Property<String> SMALL_ICON = new Property<String>("SMALL_ICON");
  public static final Property<Object> VALUE = new Property<Object>("VALUE");
}
