/*
 * Child value holding an image URI as a plain String, edited with the cell editor the factories
 * build for String values.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class ImageUriValueObject extends PropertyValueObject<String> {

	public ImageUriValueObject( PropertyValueObjectParent parent, String value, String name ) {
		super( parent, value, name );
	}

	@Override
	public CellEditor constructCellEditor( Composite parent ) {
		// No default value is handed to the factory.
		return CellEditorFactories.createCellEditor( String.class, parent, null );
	}

}
