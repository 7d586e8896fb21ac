/*
 * Property descriptor for DataModelItemsValue properties: it labels a value with its toString and
 * edits it through a DataModelItemsDialogCellEditor.
 */
package de.dorrevia.mtext.workbench.modeldesigner.model.property;

import de.dorrevia.mtext.workbench.common.syntax.DataModelItemsValue;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class DataModelItemsPropertyDescriptor extends PropertyDescriptor
{

	public DataModelItemsPropertyDescriptor(Object id, String displayName)
	{
		super(id, displayName);

		setLabelProvider(new LabelProvider()
		{
			public String getText(Object element)
			{
				DataModelItemsValue value = (DataModelItemsValue) element;
				// A null value shows as an empty cell.
				return value == null ? "" : value.toString();
			}
		});
	}

	public CellEditor createPropertyEditor(Composite parent)
	{
		CellEditor editor = new DataModelItemsDialogCellEditor(parent);
		// A validator is passed to the editor only when one is set on this descriptor; otherwise
		// the editor keeps its own.
		if (getValidator() != null)
			editor.setValidator(getValidator());
		return editor;
	}
}
