/*
 * Maps a DuplexMode property to the index of its combo box entry and back, using the order of
 * DuplexMode.values() in both directions.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.DuplexMode;

public class DuplexModePropertyObject extends EnumerablePropertyObject<DuplexMode>
{
	public DuplexModePropertyObject(IStyleObject parent, Property property, DuplexMode propertyValue)
	{
		super(parent, property, propertyValue);
	}
	
	@Override
	protected DuplexMode editorToProperty(Object value)
	{
		int index = (Integer) value;
		// Index -1 is the combo's empty selection and maps to null.
		return (index == -1 ? null : DuplexMode.values()[index]);
	}
	
	@Override
	protected Object propertyToEditor(Object value)
	{
		DuplexMode[] values = DuplexMode.values();
		if (values == null)
		{
			return -1;
		}
		
		// A value that matches no constant leaves the index at -1, the empty selection.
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
	protected DuplexMode[] getValues()
	{
		return DuplexMode.values();
	}
}
