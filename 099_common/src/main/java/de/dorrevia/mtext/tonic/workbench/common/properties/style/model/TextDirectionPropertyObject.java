/*
 * Maps a TextDirection property to and from the integer index that an enumerable editor uses: an
 * index into TextDirection.values(), with -1 for no value.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;

public class TextDirectionPropertyObject extends EnumerablePropertyObject<TextDirection> {

  public TextDirectionPropertyObject(IStyleObject parent,
      Property property, TextDirection propertyValue) {
    super(parent, property, propertyValue);
  }

  protected TextDirection editorToProperty(Object editorValue) {
    // -1 yields null. Any other index must be valid for TextDirection.values(), so 0 gives the first
    // constant.
    Integer result = (Integer) editorValue;
    return result == -1 ? null : TextDirection.values()[result];
  }

  protected Object propertyToEditor(Object propertyValue) {
    TextDirection[] values = TextDirection.values();

    if (propertyValue == null)
      return -1;

    // A value not found among the constants also maps to -1, so it reads back as null.
    for (int i = 0; i < values.length; i++) {
      if (propertyValue.equals(values[i]))
        return i;
    }

    return -1;
  }

  protected TextDirection[] getValues() {
    // The same order as the indices used by both mappings, since values() lists the constants in
    // declaration order.
    return TextDirection.values();
  }
}
