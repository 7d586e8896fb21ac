/*
 * Wraps a field as a LocalDataProvider position, so positions are ordered by Command.compareFields
 * on their fields.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.format.dataprovider.LocalDataProvider;

/**
 * A document position for a field (e.g. loop field).
 */

public class FieldPosition implements LocalDataProvider.Position
{
	private final Field mField;
	
	public FieldPosition(Field pField)
	{
		mField = pField;
	}

	@Override
	public int compareTo(LocalDataProvider.Position pOther)
	{
		// Only another FieldPosition can be compared; any other position, or null, raises
		// IllegalArgumentException.
		if(!(pOther instanceof FieldPosition))
			throw new IllegalArgumentException("Cannot compare FieldPosition to " + (pOther == null ? "null" : pOther.getClass()));
		return Command.compareFields(mField, ((FieldPosition)pOther).mField);
	}
}
