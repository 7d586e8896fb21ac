/*
 * Models a character-height property, edited through the CharHeight cell editor built with this
 * property's default value, and turns its value into display text.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CharHeight;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.CharHeightConstantValue;
import de.dorrevia.mtext.tonic.swt.controls.UnitValueActionAdapter;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.factories.CellEditorFactories;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.swt.widgets.Composite;

public class CharHeightPropertyObject extends PropertyObject<CharHeight>
{

	public CharHeightPropertyObject(IStyleObject parent, Property property,
			CharHeight propertyValue)
	{
		super(parent, property, propertyValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CellEditor constructCellEditor(Composite parent)
	{
		return CellEditorFactories.createCellEditor(CharHeight.class, parent,
				getDefaultValue());
	}

	@Override
	public String getValueString()
	{
		CharHeight value = getValue();
		// Constant references are checked first and shown by their own text. A null value fails
		// this instanceof test and falls through to the empty string.
		if (value instanceof Constants.SupportsConstants)
		{
			return value.toString();
		}
		if (value == null)
		{
			return "";
		}

		switch(value.getType())
		{
		case NONE: return Messages.getString("CharHeightProperty.None");
		case AUTOMATIC: return Messages.getString("CharHeightProperty.Automatic");
		// All other types show the number in its own unit, passed through
		// UnitValueActionAdapter.localize for display.
		default: return UnitValueActionAdapter.localize(value.toString(value.getUnit()));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void restoreDefaultConstantValue()
	{
		// Replaces the value with a new CharHeightConstantValue built from an empty string.
		changeValue(new CharHeightConstantValue(""));
	}
}
