/*
 * Exposes the BreakType enum as a choice property. Its editor works with positions in
 * BreakType.values(), and -1 stands for no value.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;

public class BreakTypePropertyObject extends EnumerablePropertyObject<BreakType>
{
	public BreakTypePropertyObject(IStyleObject parent, Property property,
			BreakType propertyValue)
	{
		super(parent, property, propertyValue);
	}

	@Override
	protected BreakType editorToProperty(Object value)
	{
		int index = ((Integer) value).intValue();
		// -1 maps back to null, and any other index selects the enum constant at that position.
		return index == -1 ? null : BreakType.values()[index];
	}

	@Override
	protected Object propertyToEditor(Object value)
	{
		BreakType[] values = BreakType.values();

		if (values == null || value == null)
		{
			return -1;
		}

		// The index stays -1 when the value is not a BreakType constant.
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

	/** {@inheritDoc} */
	@Override
	protected BreakType[] getValues()
	{
		return BreakType.values();
	}
}
