package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor;
import de.dorrevia.mtext.workbench.common.syntax.VariableValueCheckings;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * This class represents a cell editor that pops up an edit dialog window when activated. The field text is not editable
 * when activated.
 */
public class EditFieldCheckingsDialogCellEditor extends DeletableDialogCellEditor
{
    private final boolean mShowMaxLength;

    /**
     * Creates a new editor for the given parent composite.
     * 
     * @param  showMaxLength  whether to show the maximum length spinner
     */
    protected EditFieldCheckingsDialogCellEditor(Composite parent, boolean showMaxLength)
    {
        super(parent);
        mShowMaxLength = showMaxLength;
    }

    /**
     * Uses <code>EditFieldCheckingsDialog</code> to edit the checkings
     */
    protected Object openDialogBox(Control cellEditorWindow)
    {
        // For a null value no dialog is shown and null is returned; cancelling returns the current
        // value unchanged.
        VariableValueCheckings newValue = (VariableValueCheckings) getValue();

        if (newValue != null)
        {
            EditFieldCheckingsDialog dialog = new EditFieldCheckingsDialog(cellEditorWindow.getShell(), mShowMaxLength);
            dialog.setCheckings(newValue);
    
            if (dialog.open() == Window.OK)
                newValue = dialog.getCheckings();
            
            dialog.close();
        }
        
        return newValue;
    }

    protected void updateContents(Object value)
    {
        // Nothing to update while the label has not been created.
        if (getDefaultLabel() == null)
        {
            return;
        }

        // A null value clears the label.
        String text = "";
        if (value != null)
        {
            // Uses the descriptor's label text, so the active editor matches the property sheet.
            text = EditFieldCheckingsPropertyDescriptor.getCheckingsLabel((VariableValueCheckings) value);            
        }

        getDefaultLabel().setText(text);
    }
}
