/*
 * A range descriptor whose single values are edited with the cell editor of a
 * ReadOnlyIntegerPropertyDescriptor; everything else is inherited from
 * ReadOnlyRangePropertyDescriptor.
 */
package de.dorrevia.mtext.workbench.muser.property.descriptors;

import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyIntegerPropertyDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class ReadOnlyIntegerRangePropertyDescriptor extends ReadOnlyRangePropertyDescriptor 
{
	public ReadOnlyIntegerRangePropertyDescriptor(Object id, String displayName, boolean readOnly)
	{
		super(id, displayName, readOnly);
	}

	@Override
	protected CellEditor createSingleValuePropertyEditor(Composite parent) 
	{
		// This descriptor, with empty id and display name, exists only to supply the editor and is
		// not kept.
		ReadOnlyIntegerPropertyDescriptor readOnlyIntegerPropertyDescriptor = new ReadOnlyIntegerPropertyDescriptor("", "", false, true);
		CellEditor editor = readOnlyIntegerPropertyDescriptor.createPropertyEditor(parent);
		return editor;
	}
}
