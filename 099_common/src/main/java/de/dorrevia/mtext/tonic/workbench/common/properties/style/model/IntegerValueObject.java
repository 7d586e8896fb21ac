/*
 * Child value holding an Integer, edited with the factory's Integer cell editor and checked by a
 * validator.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;
import de.dorrevia.mtext.workbench.common.property.IntegerCellEditorValidator;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class IntegerValueObject extends PropertyValueObject<Integer> {

	public IntegerValueObject( PropertyValueObjectParent parent, Integer value, String name ) {
		super( parent, value, name );
	}

	@Override
	public CellEditor constructCellEditor( Composite parent ) {
		CellEditor cellEditor = CellEditorFactories.createCellEditor( Integer.class, parent, getDefaultValue() );
		// Accepts 0 through Integer.MAX_VALUE; the flag is true exactly when this value has no
		// default.
		cellEditor.setValidator( new IntegerCellEditorValidator( 0, Integer.MAX_VALUE, getDefaultValue() == null ) );
		return cellEditor;
	}

}
