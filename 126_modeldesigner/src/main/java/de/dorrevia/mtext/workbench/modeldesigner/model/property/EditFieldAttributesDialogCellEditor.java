package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.editor.model.ImgEditFieldAttributes;
import de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * This class represents a cell editor that pops up an edit dialog window when activated. The field text is not editable
 * when activated.
 */
public class EditFieldAttributesDialogCellEditor extends DeletableDialogCellEditor
{
    private Label mLabel;
    private AbstractModelObjectPropertySource mPropertySource;

    /**
     * Creates a new editor for the given parent composite.
     */
    protected EditFieldAttributesDialogCellEditor(Composite parent, AbstractModelObjectPropertySource propertySource)
    {
        super(parent);
        mPropertySource = propertySource;
    }

    /**
     * Uses <code>EditFieldAttributesDialog</code> to display the selected attributes
     */
    protected Object openDialogBox(Control cellEditorWindow)
    {
        // Returned unchanged when the dialog is cancelled, so cancelling keeps the current value.
        ImgEditFieldAttributes newValue = (ImgEditFieldAttributes) getValue();

        EditFieldAttributesDialog dialog = new EditFieldAttributesDialog(cellEditorWindow.getShell(),
                mPropertySource);

        // Without attributes the dialog opens with its default control states.
        if (getValue() != null && getValue() instanceof ImgEditFieldAttributes)
            dialog.setAttributes(newValue);

        if (dialog.open() == Window.OK)
            newValue = dialog.getAttributes();
        dialog.close();

        return newValue;
    }

    /**
     * @see DialogCellEditor.createContents
     */
    protected Control createContents(Composite cell)
    {
        // This label is the only content of the cell; updateContents writes the formatted
        // attributes into it.
        mLabel = new Label(cell, SWT.NONE);
        return mLabel;
    }

    protected void updateContents(Object value)
    {
        // Nothing to update before createContents has run.
        if (mLabel == null)
            return;

        // A null value leaves the previous text on the label.
        if (value != null)
           mLabel.setText(EditFieldAttributesPropertyDescriptor.formatEditFieldValue(value));
    }
}
