/*
 * Edits an Integer property with a spinner cell editor built by the factory, using the property's
 * default value.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;
import de.dorrevia.mtext.workbench.common.property.IntegerTextCellSpinnerEditor;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class IntegerPropertyObject extends PropertyObject<Integer> {

	public IntegerPropertyObject( IStyleObject parent, Property<Integer, ?> property, Integer propertyValue ) {
		super( parent, property, propertyValue );
	}

	@Override
	public CellEditor constructCellEditor( Composite parent ) {
		// The cast relies on the factory building an IntegerTextCellSpinnerEditor for
		// Integer.class.
		IntegerTextCellSpinnerEditor cellEditor = ( IntegerTextCellSpinnerEditor )
			CellEditorFactories.createCellEditor( Integer.class, parent, getDefaultValue() );
		// Only the vertical truncation property has its minimum lowered to -1, so that -1 can be
		// entered; other properties keep the editor's own minimum.
		if( getProperty().equals( AlignIndentProperties.ALLOW_VERTICAL_TRUNCATION ) )
			cellEditor.setMinimum( -1 );
		return cellEditor;

	}

}
