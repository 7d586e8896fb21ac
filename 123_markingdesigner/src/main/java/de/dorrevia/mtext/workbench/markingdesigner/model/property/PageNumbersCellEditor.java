package de.dorrevia.mtext.workbench.markingdesigner.model.property;

import de.dorrevia.mtext.workbench.markingdesigner.dialogs.PageNumbersDialog;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Cell editor component for page numbers property.
 * 
 *
 */
public class PageNumbersCellEditor extends DialogCellEditor
{
    /**
     * Creates the cell editor.
     * 
     * @param parent The parent composite.
     */
    public PageNumbersCellEditor(Composite parent)
    {
        super(parent);
    }

    /**
     * Opens the specified dialog.
     * 
     * @param cellEditorWindow The parent of the dialog.
     * @return The page numbers property value.
     */
    protected Object openDialogBox(Control cellEditorWindow)
    {
        // The dialog opens only when the cell holds a PageNumbersPropertyValue. Otherwise null is
        // returned and the cell value stays unchanged.
        PageNumbersPropertyValue value = null;

        if (getValue() instanceof PageNumbersPropertyValue) {
            value = (PageNumbersPropertyValue)getValue();
        }

        if (value != null) {
            PageNumbersDialog dialog = new PageNumbersDialog(cellEditorWindow.getShell());
            dialog.load(value);

            if (dialog.open() == Window.OK) {
                // Only OK produces a new value. Cancel also returns null.
                return dialog.saveValue();
            }
        }

        return null;
    }
}
