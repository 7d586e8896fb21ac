/*
 * Describes a table border style property whose cell editor is a new TableBorderStyleCellEditor,
 * created on the given parent for each createPropertyEditor call.
 */
package de.dorrevia.mtext.workbench.common.property;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class TableBorderStylePropertyDescriptor extends PropertyDescriptor
{
	public TableBorderStylePropertyDescriptor(final Object id, final String displayName)
	{
		super(id,displayName);
	}

	@Override
	public CellEditor createPropertyEditor(final Composite parent)
	{
		return new TableBorderStyleCellEditor(parent);
	}

}
