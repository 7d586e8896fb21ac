/*
 * Defines a titled UI container of actions that can be tagged with a category enum. Its
 * localization key comes from that category's name.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.module.Action;

import java.util.List;

public class EditorArea extends UIElementContainer<Action> {
  public EditorArea(final EditorAreas parent, final String title) {
    super(parent);
    setProperty(TITLE, title);
  }

  /**
   * Used when the area is built from a definition. The category is stored as a plain Enum, and
   * getCategory casts it back.
   */
  public EditorArea(final List<Action> children, final Boolean optional, final String name, final Enum category) {
    super(children, optional, name);
    setCategory(category);
  }

  public EditorAreaCategory getCategory() {
    return (EditorAreaCategory) getProperty(CATEGORY);
  }
  
  public void setCategory(final Enum category) {
    setProperty(CATEGORY, category);
  }
  
  public List<Action> getChildren() {
    return _getChildren();
  }

  /**
   * Returns the category name, such as "INPUT", or null when no category is set, so an
   * uncategorised area has no key.
   */
  @Override
  public String getLocalizationKey() {
    final EditorAreaCategory result = getCategory();
    return result == null ? null : result.name();
  }
  
  public static final Property<Enum> CATEGORY = new Property<Enum>("CATEGORY");
}
