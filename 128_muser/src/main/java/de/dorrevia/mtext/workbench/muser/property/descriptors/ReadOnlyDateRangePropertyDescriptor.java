/*
 * A range descriptor whose single values are edited with a DateCellEditor; everything else is
 * inherited from ReadOnlyRangePropertyDescriptor.
 */
package de.dorrevia.mtext.workbench.muser.property.descriptors;

import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.editors.DateCellEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class ReadOnlyDateRangePropertyDescriptor extends ReadOnlyRangePropertyDescriptor 
{
	public ReadOnlyDateRangePropertyDescriptor(Object id, String displayName, boolean readOnly)
	{
		super(id, displayName, readOnly);
	}

	@Override
	protected CellEditor createSingleValuePropertyEditor(Composite parent) 
	{
		return new DateCellEditor(parent);
	}
}
