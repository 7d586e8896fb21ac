/*
 * Defines a named container of toolbar rows. Its name serves as its localization key.
 */
package de.dorrevia.mtext.tonic.ui.common;

import java.util.List;

public class PropertyGroup extends UIElementContainer<Toolbars> {
  public PropertyGroup(final List<Toolbars> children, final Boolean optional, final String name) {
    super(children, optional, name);
  }
  
  @Override
  public String getLocalizationKey() {
    return getName();
  }

  /**
   * True as soon as one child row has OPTIONAL explicitly true. Unset or false rows do not count,
   * and an empty group returns false.
   */
  public boolean hasOptionalRows() {
    for (final Toolbars toolbars : this) {
      if (Boolean.TRUE.equals(toolbars.getProperty(OPTIONAL))) {
        return true;
      }
    }
    return false;
  }

  public List<Toolbars> getChildren() {
    return _getChildren();
  }
}
