/*
 * Lists the inline field kinds and marks which ones count as field type matcher values;
 * allFieldTypeMatcherValues filters the declaration order down to those.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import java.util.ArrayList;

public enum InlineFieldType {
  EDITFIELD, COMBOBOX, EDITABLE_COMBOBOX, DATEFIELD, TIMEFIELD, DATETIMEFIELD, CHECKBOX,
  SIGNATURE {
    @Override
    public boolean isFieldTypeMatcherValue() {
      return false;
    }
  },
  RADIOBUTTON {
    @Override
    public boolean isFieldTypeMatcherValue() {
      return false;
    }
  },
  PUSHBUTTON {
    @Override
    public boolean isFieldTypeMatcherValue() {
      return false;
    }
  };

  public boolean isFieldTypeMatcherValue() {
    return true;
  }

  /**
   * Builds a new array on each call; with the current constants it holds the seven types from
   * EDITFIELD to CHECKBOX.
   */
  public static InlineFieldType[] allFieldTypeMatcherValues() {
    ArrayList<InlineFieldType> result = new ArrayList<>();
    for (InlineFieldType type : InlineFieldType.values()) {
      if (type.isFieldTypeMatcherValue()) {
        result.add(type);
      }
    }
    return result.toArray(new InlineFieldType[result.size()]);
  }
}
