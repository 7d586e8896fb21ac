/*
 * Edits a Language property with the cell editor the factories build for Language.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class LanguagePropertyObject extends PropertyObject<Language> {

	public LanguagePropertyObject( IStyleObject parent, Property<Language, ?> property,
			Language propertyValue ) {
		super( parent, property, propertyValue );
	}

	@Override
	protected CellEditor constructCellEditor( Composite parent ) {
		// No default value is passed to the factory.
		return CellEditorFactories.createCellEditor( Language.class, parent, null );
	}

}
