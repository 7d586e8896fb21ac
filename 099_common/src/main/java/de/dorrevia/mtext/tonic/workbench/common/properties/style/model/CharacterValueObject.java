/*
 * Wraps a single Character child value of a style property and edits it with the Character cell
 * editor, passing null as the factory's extra argument.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class CharacterValueObject extends PropertyValueObject<Character>
{

	public CharacterValueObject(PropertyValueObjectParent parent, Character value, String name)
	{
		super(parent, value, name);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CellEditor constructCellEditor(Composite parent)
	{
		return CellEditorFactories.createCellEditor(Character.class, parent, null);
	}
}
