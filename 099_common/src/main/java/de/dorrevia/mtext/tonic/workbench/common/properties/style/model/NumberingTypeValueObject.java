/*
 * Converts between a `NumberingType` and the Integer index the editor works with. The index is a
 * position in `NumberingType.values()`, and -1 stands for no value.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingType;

/**
 * Value object class for a {@link NumberingType}
 * 
 */
public class NumberingTypeValueObject extends EnumerablePropertyValueObject<NumberingType>
{
	public NumberingTypeValueObject(PropertyValueObjectParent parent, NumberingType value, String name)
	{
		super(parent, value, name);
	}

	protected NumberingType editorToProperty(Object value)
	{
		// An index of -1 maps back to null; any other index selects that constant, so 0 gives the
		// first one.
		int index = (Integer)value;
		return index == -1 ? null : NumberingType.values()[index];
	}

	/**
	 * Null and values not found among the constants both yield -1.
	 */
	protected Object propertyToEditor(Object value)
	{
		NumberingType[] values = NumberingType.values();
		if (value == null)
			return -1;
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

	protected NumberingType[] getValues()
	{
		return NumberingType.values();
	}
}
