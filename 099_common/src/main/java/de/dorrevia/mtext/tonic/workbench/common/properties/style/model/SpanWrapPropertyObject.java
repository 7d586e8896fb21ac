/*
 * Converts SpanWrap constants to and from the integer index a list editor works with, using
 * declaration order, with -1 meaning no value (null); getValues hands out the same order the
 * indices refer to.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style.model;

import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.proptypes.SpanWrap;

public class SpanWrapPropertyObject extends EnumerablePropertyObject<SpanWrap>
{
	public SpanWrapPropertyObject(IStyleObject parent, Property property, SpanWrap propertyValue)
	{
		super(parent, property, propertyValue);
	}

	@Override
	protected SpanWrap editorToProperty(Object value)
	{
		// The editor value must be an Integer from -1 up to values().length - 1, or the cast or
		// the array access throws.
		int index = (int) value;
		return index == -1 ? null : SpanWrap.values()[index];
	}

	@Override
	protected Object propertyToEditor(Object value)
	{
		if (value == null)
			return -1;

		SpanWrap[] values = SpanWrap.values();
		for (int i = 0; i < values.length; ++i)
		{
			if (value.equals(values[i]))
				return i;
		}
		return -1;
	}

	@Override
	protected SpanWrap[] getValues()
	{
		return SpanWrap.values();
	}
}
