/*
 * Opens a modal separator dialog from a property cell and hands back the edited separator.
 * openDialogBox seeds the dialog from the cell's current value, or from the default separator when
 * the cell is empty, and returns the dialog's separator only when the user confirms.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.NoteSeparator;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Cell editor for editing note separator settings.
 */
public class NoteSeparatorPropertyCellEditor extends DeletableDialogCellEditor {

    public NoteSeparatorPropertyCellEditor(Composite parent) {
        super(parent);
    }

    @Override
    protected Object openDialogBox(Control cellEditorWindow) {
        Object value = getValue();
        NoteSeparator noteSeparator;

        if (value == null) {
            noteSeparator = NoteSeparator.DEFAULT_SEPARATOR;
        } else {
            noteSeparator = (NoteSeparator) getValue();
        }
        NoteSeparatorDialog dialog = new NoteSeparatorDialog(
            cellEditorWindow.getShell(),
            noteSeparator);
        Object result = null;
        // Any other return code, such as cancel, yields null.
        if (dialog.open() == IDialogConstants.OK_ID) {
            result = dialog.getNoteSeparator();
        }
        return result;
    }

}
