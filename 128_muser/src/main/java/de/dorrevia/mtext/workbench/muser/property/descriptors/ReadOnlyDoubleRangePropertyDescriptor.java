/*
 * A range descriptor whose single values are edited with the cell editor of a
 * ReadOnlyDoublePropertyDescriptor; everything else is inherited from
 * ReadOnlyRangePropertyDescriptor.
 */
package de.dorrevia.mtext.workbench.muser.property.descriptors;

import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyDoublePropertyDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class ReadOnlyDoubleRangePropertyDescriptor extends ReadOnlyRangePropertyDescriptor 
{
	public ReadOnlyDoubleRangePropertyDescriptor(Object id, String displayName, boolean readOnly)
	{
		super(id, displayName, readOnly);
	}

	@Override
	protected CellEditor createSingleValuePropertyEditor(Composite parent) 
	{
		// The descriptor, with empty id and display name, is built only to obtain its editor and
		// is not kept. -Double.MAX_VALUE and Double.MAX_VALUE are the most negative and most
		// positive finite doubles.
		ReadOnlyDoublePropertyDescriptor readOnlyDoublePropertyDescriptor = new ReadOnlyDoublePropertyDescriptor("", "", -Double.MAX_VALUE, Double.MAX_VALUE, false, Double.MAX_VALUE, false, true);
		CellEditor editor = readOnlyDoublePropertyDescriptor.createPropertyEditor(parent);
		return editor;
	}
}
