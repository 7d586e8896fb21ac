/*
 * Converts WrapText values to and from the cell editor's integer index, which is a position in
 * values(). The value -1 stands for null in both directions.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.WrapText;

public class WrapTextPropertyObject extends EnumerablePropertyObject<WrapText> {

  public WrapTextPropertyObject(IStyleObject parent,
      Property property, WrapText propertyValue) {
    super(parent, property, propertyValue);
  }

  protected WrapText editorToProperty(Object editorValue) {
    Integer result = (Integer) editorValue;
    // For example, index 1 gives the second constant; a non-Integer editor value throws
    // ClassCastException.
    return result == -1 ? null : WrapText.values()[result];
  }

  protected Object propertyToEditor(Object propertyValue) {
    WrapText[] values = WrapText.values();

    if (propertyValue == null)
      return -1;

    for (int i = 0; i < values.length; i++) {
      if (propertyValue.equals(values[i]))
        return i;
    }

    // An object that matches no constant is reported as -1, like null.
    return -1;
  }

  protected WrapText[] getValues() {
    return WrapText.values();
  }
}
