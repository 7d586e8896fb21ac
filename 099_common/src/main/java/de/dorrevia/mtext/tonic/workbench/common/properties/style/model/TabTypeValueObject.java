/*
 * Converts a TabType child value to and from the positional index of an enumerable editor; -1
 * encodes null and is also returned for a value that matches no constant.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.proptypes.TabType;

public class TabTypeValueObject extends EnumerablePropertyValueObject<TabType>
{
	public TabTypeValueObject(PropertyValueObjectParent parent, TabType value, String name)
	{
		super(parent, value, name);
	}

	@Override
	protected TabType editorToProperty(Object value)
	{
		// An index of TabType.values().length or more, or below -1, throws
		// ArrayIndexOutOfBoundsException.
		int index = (Integer) value;
		TabType[] tabTypeValues = TabType.values();
		return index == -1 ? null : tabTypeValues[index];
	}

	@Override
	protected Object propertyToEditor(Object value)
	{
		TabType[] tabTypeValues = TabType.values();

		if (value == null)
			return -1;

		int index = -1;

		for (int i = 0; i < tabTypeValues.length; i++)
		{
			if (value.equals(tabTypeValues[i]))
			{
				index = i;
				break;
			}
		}

		return index;
	}

	@Override
	protected TabType[] getValues()
	{
		return TabType.values();
	}
}
