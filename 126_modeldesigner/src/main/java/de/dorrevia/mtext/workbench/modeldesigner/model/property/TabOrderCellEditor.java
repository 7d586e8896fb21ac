/*
 * Cell editor for the tab-order property. Its button opens a `TabOrderDialog` on the dialog syntax
 * held by the current `TabOrderCellPropertyValue`, and its label shows the text from
 * `TabOrderPropertyDescriptor.formatDisplayText`.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class TabOrderCellEditor extends DialogCellEditor 
{

	public TabOrderCellEditor(Composite parent)
	{
		super(parent);
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow)
	{
		TabOrderDialog dialog = new TabOrderDialog(cellEditorWindow.getShell());
		
		TabOrderCellPropertyValue value = (TabOrderCellPropertyValue) getValue();
		ModelDialogSyntax dialogSyntax = value.getDialogSyntax();
		
		// `execute` is true only when children were actually moved; only then is a new wrapper
		// set, so the value object changes.
		if (dialog.execute(dialogSyntax))
		{
			// Set a dummy value to signal that we have changed something!
			setValue(new TabOrderCellPropertyValue(dialogSyntax));
		}
		
		// This is the new wrapper, or the unchanged original value after cancel or no change.
		return getValue();
	}
	
    protected void updateContents(Object value)
    {
        Label label = getDefaultLabel();
        if (label != null)
            label.setText(TabOrderPropertyDescriptor.formatDisplayText(value));
    }	
}
