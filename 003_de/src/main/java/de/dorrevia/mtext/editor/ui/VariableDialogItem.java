package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.DialogUnitValue;
import de.dorrevia.mtext.editor.model.IDialogVariableItem;
import de.dorrevia.mtext.editor.model.VariableName;

/**
 * A dialog item bound to exactly one variable. It holds the current text value and the display
 * flags for its control.
 */
public abstract class VariableDialogItem extends DialogItem implements
		IDialogVariableItem {

  private final VariableName mVariableName;

  private String mValue;

  private boolean mReadOnly;

  private boolean mPassword;

  private boolean mNumeric;

  /** set when dialog is being created for design time */
  private boolean mIsDesigning = false;

  private String mBookmark;
  
  private boolean mOutputFormat;
  
  public VariableDialogItem(final DialogUnitValue row,
      final DialogUnitValue column, final VariableName variable, final String value) {
    super(row, column);

    mVariableName = variable;
    mValue = value;
  }

  /**
   * @see de.dorrevia.mtext.editor.model.IDialogVariableItem#getVariable()
   *      IDialogVariableItem#getVariable
   */
  public VariableName getVariable() {
    return mVariableName;
  }

  /**
   * @see de.dorrevia.mtext.editor.model.IDialogVariableItem#getVariableCount()
   *      IDialogVariableItem#getVariableCount()
   */
  public int getVariableCount() {
    // Each item is bound to exactly one variable.
    return 1;
  }

  /**
   * @see de.dorrevia.mtext.editor.model.IDialogVariableItem#getText()
   *      IDialogVariableItem#getText
   */
  public String getText() {
    return mValue;
  }

  /**
   * @see de.dorrevia.mtext.editor.model.IDialogVariableItem#getOriginalText()
   *      IDialogVariableItem#getOriginalText()
   */
  public String getOriginalText() {
    // Returns the same field as getText, so the original and current text always agree.
    return mValue;
  }

  /**
   * Changes only the stored value; the control text is left as it is.
   */
  void setOriginalText(final String textValue) {
    mValue = textValue;
  }

  /**
   * Updates the control and the stored value together, so getText matches what the control shows.
   */
  void setControlText(final String value) {
    super.setControlText(value);
    mValue = value;
  }

  void setPassword(final boolean password) {
    mPassword = password;
  }

  public boolean isPassword() {
    return mPassword;
  }

  void setNumeric(final boolean numeric) {
    mNumeric = numeric;
  }

  public boolean isNumeric() {
    return mNumeric;
  }

  void setReadOnly(final boolean readOnly) {
    mReadOnly = readOnly;
  }

  public boolean isReadOnly() {
    return mReadOnly;
  }
  
  VariableName getVariableName() {
    return mVariableName;
  }

  /**
   * Callback for element to tell whether we are in designing mode
   * 
   * IDialogItem#setIsDesigning
   */
  public void setIsDesigning(final boolean designing) {
    mIsDesigning = designing;
  }

  /**
   * flag whether element knows that it is in designing mode
   * 
   * @return true if we are working in designer
   */
  public boolean getIsDesigning() {
    return mIsDesigning;
  }
 
  /**
   * IDialogItem#getBookmark
   */
  public String getBookmark() {
    return mBookmark;
  }

  /**
   * set bookmark of dialog item
   * 
   * @param bookmark bookmark of the dialog item
   */
  public void setBookmark(final String bookmark) {
    mBookmark = bookmark;
  }
  
  public void setOutputFormat(boolean outputFormat) {
    mOutputFormat = outputFormat;
  }
  
  public boolean isOutputFormat() {
    return mOutputFormat;
  }
}
