/*
 * Maps TextDirection constants to their position in getValues() for an index-based editor and
 * back, with -1 for null or for a value that matches no constant; both directions read getValues,
 * so they stay consistent.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.TextDirection;

public class TextDirectionValueObject extends EnumerablePropertyValueObject<TextDirection>
{
	public TextDirectionValueObject(PropertyValueObjectParent parent, TextDirection value, String name)
	{
		super(parent, value, name);
	}

	@Override
	protected TextDirection editorToProperty(Object value)
	{
		int index = (int) value;
		return index == -1 ? null : getValues()[index];
	}

	@Override
	protected Object propertyToEditor(Object value)
	{
		TextDirection[] values = getValues();
		int index = -1;
		if (value != null)
			for (int i = 0; i < values.length; i++)
			{
				if (value.equals(values[i]))
				{
					index = i;
					break;
				}
			}
		return index;
	}

	@Override
	protected TextDirection[] getValues()
	{
		return TextDirection.values();
	}
}
