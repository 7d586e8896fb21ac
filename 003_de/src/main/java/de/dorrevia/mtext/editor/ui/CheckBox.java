package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.device.ICheckBox;
import de.dorrevia.mtext.editor.model.DialogFieldType;
import de.dorrevia.mtext.editor.model.DialogUnitPoint;
import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogCheckbox;
import de.dorrevia.mtext.editor.model.VariableName;

/**
 * Checkbox bound to a variable whose value is mTrueText when checked and mFalseText otherwise. The
 * height is fixed to one row.
 */
public class CheckBox extends VariableDialogItem implements IDialogCheckbox {

  private String mTrueText;
  private String mFalseText;
  private String mCaption;
  private DialogUnitValue mWidth;
  private int mFontIndex;

  public CheckBox(DialogUnitValue row, DialogUnitValue column,
      DialogUnitValue width, VariableName variable, int fontIndex,
      String caption, String value, String trueText, String falseText) {

    super(row, column, variable, value);
    mCaption = caption;
    mTrueText = trueText;
    mFalseText = falseText;
    mWidth = width;
    mFontIndex = fontIndex;
  }

  /**
   * Returns the text value used for a checked or an unchecked state.
   */
  public String getValue(boolean checked) {
    return checked ? mTrueText : mFalseText;
  }

  public String getCaption() {
    return mCaption;
  }

  public boolean isChecked() {
    // Checked only when the current text matches the true text exactly and case-sensitively. Any
    // other text counts as unchecked.
    return getText().equals(mTrueText);
  }

  /**
   * @see DialogItem#getId()
   */
  public DialogFieldType getId() {
    return DialogFieldType.CHECKBOX;
  }

  /**
   * Returns true text or false text depending on the state of the check box.
   */
  String getControlText() {
    // Without an ICheckBox control the result is the empty string, not the false text.
    if (mControl instanceof ICheckBox) {
      return ((ICheckBox) mControl).isChecked() ? mTrueText : mFalseText;
    } else {
      return "";
    }
  }

  public DialogUnitValue getWidth() {
    return mWidth;
  }

  /**
   * Passes the given value to the control.
   *
   * <p>If the given value is equal to the true text value, this value
   * is used to check the checkbox. Else the false text value is used to uncheck
   * the check box.
   */
  void setControlText(String value) {
    // The value is stored before the control check, so it is recorded even when no control exists
    // yet.
    setOriginalText(value);
    if (mControl == null) {
      return;
    }
    // Any value other than exactly the true text unchecks the box. Value must not be null, and the
    // control must be an ICheckBox or the cast fails.
    if (value.equals(mTrueText)) {
      ((ICheckBox) mControl).setChecked(true);
    } else {
      ((ICheckBox) mControl).setChecked(false);
    }
  }

  public String getTrueText() {
    return mTrueText;
  }

  public void setTrueText(String trueText) {
    mTrueText = trueText;
  }

  public String getFalseText() {
    return mFalseText;
  }

  public void setFalseText(String falseText) {
    mFalseText = falseText;
  }

  public void setCaption(String caption) {
    mCaption = caption;
  }

  public void setWidth(DialogUnitValue width) {
    mWidth = width;
  }

  public DialogUnitValue getHeight() {
    return DialogUnitValue.ONE_ROW_WIDTH;
  }

  public DialogUnitPoint getSize() {
    return new DialogUnitPoint(getWidth(), getHeight());
  }

  /**
   * Height always stays one row, as returned by getHeight.
   */
  public void setHeight(DialogUnitValue value) {
    // Ignored
  }

  public void setSize(DialogUnitPoint size) {
    // Height can not be set.
    setWidth(size.getX());
  }

  public int getFontIndex() {
    return mFontIndex;
  }

  public void setFontIndex(int fontIndex) {
    mFontIndex = fontIndex;
  }
}
