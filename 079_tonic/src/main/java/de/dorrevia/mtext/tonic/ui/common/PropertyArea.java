/*
 * Defines a titled container of property groups, tagged with a category. It can be switched off
 * through the ENABLED property. Its localization key is the category name.
 */
package de.dorrevia.mtext.tonic.ui.common;

import java.util.List;

public class PropertyArea extends UIElementContainer<PropertyGroup> {
  public PropertyArea(final PropertyPages parent, final String title) {
    super(parent);
    setProperty(TITLE, title);
  }

  /**
   * The category is stored as a plain Enum, and getCategory casts it back to PropertyAreaCategory.
   */
  public PropertyArea(final List<PropertyGroup> children, final Boolean optional, final String name, final Enum category) {
    super(children, optional, name);
    setCategory(category);
  }

  public PropertyAreaCategory getCategory() {
    return (PropertyAreaCategory) getProperty(CATEGORY);
  }
  
  public void setCategory(final Enum category) {
    setProperty(CATEGORY, category);
  }
  
  public List<PropertyGroup> getChildren() {
    return _getChildren();
  }

  /**
   * Returns the category name, such as "TABLE", or null when no category is set.
   */
  @Override
  public String getLocalizationKey() {
    final PropertyAreaCategory result = getCategory();
    return result == null ? null : result.name();
  }
  
  /**
   * Enabled unless ENABLED is explicitly false. An unset property or null counts as enabled.
   */
  public boolean isEnabled() {
    return !Boolean.FALSE.equals(getProperty(ENABLED));
  }
  
  public static final Property<Enum> CATEGORY = new Property<Enum>("CATEGORY");
  public static final Property<Boolean> ENABLED = new Property<Boolean>("ENABLED");
  public static final Property<Boolean> ACTIVE = new Property<Boolean>("ACTIVE");
}
