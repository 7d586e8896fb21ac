/*
 * Groups the editor areas into one container with a visibility flag. Callers can find a child area
 * by its category.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.Iterator;
import java.util.List;

public class EditorAreas extends UIElementContainer<EditorArea> {
  public EditorAreas() {
  }

  public EditorAreas(final List<EditorArea> children, final Boolean optional, final String name, final Boolean visible) {
    super(children, optional, name);
    setProperty(UIElement.VISIBLE, visible);
  }
  
  /**
   * Scans the children in order and returns the first area whose CATEGORY property is the same
   * enum constant. It returns null when none match or when the container is empty.
   */
  public EditorArea getEditorArea(final EditorAreaCategory category) {
    final Iterator<EditorArea> iterator = iterator();
    while (iterator.hasNext()) {
      final EditorArea area = iterator.next();
      if (area.getProperty(EditorArea.CATEGORY) == category) {
        return area;
      }
    }
    return null;
  }

  public List<EditorArea> getChildren() {
    return _getChildren();
  }
  
  /**
   * Exposes the inherited visibility as a serialised attribute.
   */
  @Attribute
  public Boolean getVisible() {
    return isVisible();
  }
}
