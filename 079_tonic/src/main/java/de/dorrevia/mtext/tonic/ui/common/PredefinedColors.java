/*
 * Holds the color pickers offered as preset colors.
 */
package de.dorrevia.mtext.tonic.ui.common;

import java.util.List;

public class PredefinedColors extends UIElementContainer<ColorPicker> {
  public PredefinedColors() {
  }

  public PredefinedColors(final List<ColorPicker> children, final Boolean optional, final String name) {
    super(children, optional, name);
  }

  public List<ColorPicker> getChildren() {
    return _getChildren();
  }
}
