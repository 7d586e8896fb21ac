/*
 * Converts VerticalOverflow values to and from the integer index that the cell editor works with.
 * An index is a position in values(), and -1 stands for no value (null) in both directions.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.VerticalOverflow;

public class VerticalOverflowPropertyObject extends EnumerablePropertyObject<VerticalOverflow> {

  public VerticalOverflowPropertyObject(IStyleObject parent,
      Property property, VerticalOverflow propertyValue) {
    super(parent, property, propertyValue);
  }

  protected VerticalOverflow editorToProperty(Object editorValue) {
    Integer result = (Integer) editorValue;
    // Index 0 gives the first constant and -1 gives null; an index that is not an Integer or is
    // out of range throws.
    return result == -1 ? null : VerticalOverflow.values()[result];
  }

  protected Object propertyToEditor(Object propertyValue) {
    VerticalOverflow[] values = VerticalOverflow.values();

    if (propertyValue == null)
      return -1;

    for (int i = 0; i < values.length; i++) {
      if (propertyValue.equals(values[i]))
        return i;
    }

    // A non-null object that matches no constant is also shown as -1, the same as empty.
    return -1;
  }

  protected VerticalOverflow[] getValues() {
    return VerticalOverflow.values();
  }
}
