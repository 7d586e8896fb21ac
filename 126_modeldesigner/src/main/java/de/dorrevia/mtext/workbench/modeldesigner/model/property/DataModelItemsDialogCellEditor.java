/*
 * Opens a DataModelItemsDialog from a property-sheet cell: the current cell value is loaded into
 * the dialog, and the edited value is returned only when the user confirms with OK.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.workbench.common.property.DeletableDialogCellEditor;
import de.dorrevia.mtext.workbench.common.syntax.DataModelItemsValue;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DataModelItemsDialogCellEditor extends DeletableDialogCellEditor
{

	public DataModelItemsDialogCellEditor(Composite parent)
	{
		super(parent);
	}

	@Override
	protected Object openDialogBox(Control cellEditorWindow)
	{
		DataModelItemsValue value = (DataModelItemsValue) getValue();
		DataModelItemsDialog dialog = new DataModelItemsDialog(cellEditorWindow.getShell());
		dialog.load(value);
		// On cancel the value read from the cell is returned unchanged.
		if (dialog.open() == Window.OK)
			value = dialog.getValue();
		dialog.close();
		return value;
	}
}
