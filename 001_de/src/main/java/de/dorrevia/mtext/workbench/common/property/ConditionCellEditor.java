/*
 * Cell editor that opens a ConditionEditorDialog, preloaded with the current Condition if there is
 * one. Cancel yields null; otherwise the dialog's first result becomes the new value.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.Condition;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ConditionCellEditor extends DeletableDialogCellEditor {

  public ConditionCellEditor(Composite parent) {
    super(parent);
  }

  protected Object openDialogBox(Control cellEditorWindow) {
    ConditionEditorDialog dialog = new ConditionEditorDialog(cellEditorWindow.getShell());
    Object value = getValue();
    if (value != null) {
      dialog.setInitialContent((Condition)value);
    }
    int result = dialog.open();
    return result == org.eclipse.jface.dialogs.Dialog.CANCEL ? null : dialog.getFirstResult();
  }
}
