/*
 * Exposes the CombType enum as a choice property. Its editor uses the position of each constant in
 * CombType.values(), with -1 meaning unset.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.CombType;

public class CombTypePropertyObject extends EnumerablePropertyObject<CombType>
{
	public CombTypePropertyObject(IStyleObject parent, Property property,
			CombType propertyValue)
	{
		super(parent, property, propertyValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected CombType editorToProperty(Object value)
	{
		int index = ((Integer) value).intValue();
		// -1 gives null, and any other index picks the constant at that position.
		return index == -1 ? null : CombType.values()[index];
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object propertyToEditor(Object value)
	{
		if (value == null)
		{
			return -1;
		}

		CombType[] values = CombType.values();
		for (int i = 0; i < values.length; i++)
		{
			if (value.equals(values[i]))
			{
				return i;
			}
		}
		
		// A value that is not a CombType constant also maps to -1.
		return -1;
	}

	/** {@inheritDoc} */
	@Override
	protected CombType[] getValues()
	{
		return CombType.values();
	}
}
