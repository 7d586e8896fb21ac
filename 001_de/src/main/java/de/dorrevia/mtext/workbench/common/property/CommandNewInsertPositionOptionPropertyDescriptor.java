/*
 * Combo property descriptor for CommandNewInsertPositionOption that converts between the combo
 * index and the enum constant.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.CommandNewInsertPositionOption;
import de.dorrevia.mtext.util.source.ISyntaxElement;

public class CommandNewInsertPositionOptionPropertyDescriptor extends AbstractComboPropertyDescriptor implements IPropertyValueConverter {

  /**
   * Label order fixes the combo index. editorToProperty needs an Integer from 0 to 2.
   * propertyToEditor returns the ordinal, which matches only if the enum declares these three
   * constants in this order; any other value maps to index 0.
   */
  private final static String[] mLabels = { CommandNewInsertPositionOption.REPLACE.name(), CommandNewInsertPositionOption.INSERT.name(), CommandNewInsertPositionOption.INSERT_BOTTOM.name() };

  public CommandNewInsertPositionOptionPropertyDescriptor(Object id, String displayName) {
    super(id, displayName, mLabels);
  }

  public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
    return CommandNewInsertPositionOption.valueOf(mLabels[(Integer)value]);
  }

  public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
    if (value instanceof CommandNewInsertPositionOption) {
      return ((CommandNewInsertPositionOption)value).ordinal();
    }
    return 0;
  }
}
