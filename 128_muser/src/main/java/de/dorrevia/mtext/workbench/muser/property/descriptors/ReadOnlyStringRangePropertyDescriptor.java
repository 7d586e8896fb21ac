/*
 * Range descriptor whose two ends are each edited by a cell editor taken from a new
 * ReadOnlyStringPropertyDescriptor.
 */
package de.dorrevia.mtext.workbench.muser.property.descriptors;

import de.dorrevia.mtext.workbench.common.property.readonlydescriptors.ReadOnlyStringPropertyDescriptor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class ReadOnlyStringRangePropertyDescriptor extends ReadOnlyRangePropertyDescriptor {

	public ReadOnlyStringRangePropertyDescriptor(Object id, String displayName, boolean readOnly) {
		super(id, displayName, readOnly);
	}

	@Override
	protected CellEditor createSingleValuePropertyEditor(Composite parent) {
        // A new descriptor is built on each call, so the two ends get separate editors. Its empty
        // id and name do not matter here, because only its editor is used.
        ReadOnlyStringPropertyDescriptor readOnlyStringPropertyDescriptor = new ReadOnlyStringPropertyDescriptor("","",false,true);
        return readOnlyStringPropertyDescriptor.createPropertyEditor(parent);
	}

}
