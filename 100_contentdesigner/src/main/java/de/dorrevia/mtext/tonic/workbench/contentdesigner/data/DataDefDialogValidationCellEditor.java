/*
 * Edits one localizable field of a validation value as a text cell with a dialog button. The
 * button opens a translation dialog on the description (index 1) or the value (any other index).
 * Values set on the cell show their plain text, and a Localizable is also passed to the change
 * listener.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.tonic.data.Localizable;
import de.dorrevia.mtext.tonic.data.Translation;
import de.dorrevia.mtext.tonic.data.validation.ValidationValue;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.LocalizableTranslationPropertyDialog;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;
import de.dorrevia.mtext.workbench.common.property.TextDialogCellEditor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DataDefDialogValidationCellEditor extends TextDialogCellEditor {

  DataDefDialog mParentDialog;
  Localizable mValueToEdit;
  ValidationValue mValidationValue;
  /**
   * A value of 1 selects the description; any other value selects the validation value itself.
   */
  int mIndex;
  IDialogChangeValueListener mDialogChangeValueListener;

  public DataDefDialogValidationCellEditor(Composite parent, DataDefDialog dialog,
      ValidationValue validationValue, int index) {
    super(parent);
    this.mParentDialog = dialog;
    this.mValidationValue = validationValue;
    this.mIndex = index;
  }

  /**
   * This constructor leaves the parent dialog, validation value and index unset, and
   * getCellEditorDialog reads all three.
   */
  public DataDefDialogValidationCellEditor(Composite parent, int style, boolean horizontalTextFill) {
    super(parent, style, horizontalTextFill);
  }

  protected IResultDialog getCellEditorDialog(Control parent) throws Exception {
    LocalizableTranslationPropertyDialog dialog =
        new LocalizableTranslationPropertyDialog(this.mParentDialog.getShell(),
            this.mParentDialog.getProject(), getValueToEdit() == null ? new Localizable("",
                new Translation[] {}) : getValueToEdit(), false, null);
    return dialog;
  }

  public void setEditable(boolean editable) {
    text.setEditable(editable);
  }

  public String getDisplayValue() {
    return (String) super.doGetValue();
  }

  @Override
  protected void doSetValue(Object value) {
    String newText = ""; //$NON-NLS-1$
    if (value instanceof Localizable) {
      final Localizable newValue = (Localizable) value;
      if (newValue.getValue() != null) {
        newText = newValue.getValue();
      }

      this.mDialogChangeValueListener.valueChanged(newValue);
    } else {
      newText = value.toString();
    }

    super.doSetValue(newText);
  }

  public void setDialogChangeValueListener(IDialogChangeValueListener dialogChangeValueListener) {
    this.mDialogChangeValueListener = dialogChangeValueListener;
  }

  private Localizable getValueToEdit() {
    if (mIndex == 1) {
      return this.mValidationValue.getDescription();
    }
    // For an index other than 1, the stored value is cast to Localizable.
    return (Localizable) this.mValidationValue.getValue();
  }
}
