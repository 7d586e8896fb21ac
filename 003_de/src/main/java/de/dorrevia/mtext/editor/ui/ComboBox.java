package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogCombobox;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.util.context.Context;

/**
 *
 * Dialog ComboBox corresponds to UI ComboBox.
 */
public class ComboBox extends ListBox implements IDialogCombobox {

  private boolean mIsEditable;
  /**
   * Text limit and dropdown row count are kept as given, with no range check here.
   */
  private int mMaxLength;
  private int mDropCount;

  /**
   *
   * @param dropCount Number of dropdown rows
   * @param maxLength max length of entered text
   */
  public ComboBox(DialogUnitValue row, DialogUnitValue column, DialogUnitValue width, int dropCount,
                  VariableName variable, String value, boolean isEditable, boolean sorted,
                  String dataSource, Context context, String encoding, int maxLength,
                  VariableName valueNode, VariableName displayTextNode) {
    // The height is always one row, so the list box height argument is fixed here.
    super(row, column, width, DialogUnitValue.ONE_ROW_WIDTH, variable,
        value, sorted, dataSource, context, encoding, valueNode, displayTextNode);

    mIsEditable = isEditable;
    mMaxLength = maxLength;
    mDropCount = dropCount;
  }

  public DialogFieldType getId() {
    return DialogFieldType.COMBOBOX;
  }

  /**
   * Checks if combo box is editable.
   * @see de.dorrevia.mtext.editor.model.IDialogCombobox#isEditable()
   */
  public boolean isEditable() {
    return mIsEditable;
  }

  /**
   * Gets the max length of entered text.
   */
  public int getMaxLength() {
    return mMaxLength;
  }

  /**
   * Gets Number of dropdown rows.
   */
  public int getDropCount() {
    return mDropCount;
  }

  public void setEditable(boolean editable) {
    mIsEditable = editable;
  }

  public void setMaxLength(int value) {
    mMaxLength = value;
  }
}
