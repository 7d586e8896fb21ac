/*
 * Converts Stretch constants to and from editor indices by their position in Stretch.values(),
 * with -1 standing for null; getValues returns that same array, so the indices match.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Stretch;

public class StretchPropertyObject extends EnumerablePropertyObject<Stretch>
{
	public StretchPropertyObject(IStyleObject parent, Property property, Stretch propertyValue)
	{
		super(parent, property, propertyValue);
	}

	@Override
	protected Stretch editorToProperty(Object value)
	{
		int index = (int) value;
		return index == -1 ? null : Stretch.values()[index];
	}

	@Override
	protected Object propertyToEditor(Object value)
	{
		Stretch[] values = Stretch.values();
		if (value == null)
			return -1;

		// Stays -1 when the value equals no Stretch constant, so an unknown object maps to the
		// same index as null.
		int index = -1;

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
	protected Stretch[] getValues()
	{
		return Stretch.values();
	}
}
