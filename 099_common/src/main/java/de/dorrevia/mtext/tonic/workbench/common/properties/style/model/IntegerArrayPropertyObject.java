/*
 * Edits an Integer array property with the factory's Integer[] cell editor and shows its value as
 * text.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import java.util.Arrays;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class IntegerArrayPropertyObject extends PropertyObject<Integer[]> {

	public IntegerArrayPropertyObject( IStyleObject parent, Property<Integer[], ?> property,
			Integer[] propertyValue ) {
		super( parent, property, propertyValue );
	}

	@Override
	protected CellEditor constructCellEditor(Composite parent) {
		// An empty array is passed to the factory as the default value.
		return CellEditorFactories.createCellEditor( Integer[].class, parent, new Integer[0]);
	}

	public String getValueString() {
		// Gives "[1, 2, 3]" for {1, 2, 3} and "null" when no value is set.
		return Arrays.deepToString( getValue() );
	}

}
