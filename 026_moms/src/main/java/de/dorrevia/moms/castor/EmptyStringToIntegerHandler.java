/*
 * Converts an Integer field to and from text for Castor: a null field is written as an empty
 * string, and an empty string reads back as null.
 */
package de.dorrevia.moms.castor;

import org.exolab.castor.mapping.GeneralizedFieldHandler;
import org.exolab.castor.xml.MarshalException;

public class EmptyStringToIntegerHandler extends GeneralizedFieldHandler
{
	public Object convertUponGet(Object value)
	{
		if (value == null)
		{
			return "";
		}
		else
		{
			return Integer.toString(((Integer)value).intValue());
		}
	}

	public Object convertUponSet(Object value)
	{
		if (value == null || "".equals(value))
		{
			return null;
		}
		else
		{
			String s = (String)value;
			try
			{
				// Surrounding whitespace is trimmed, so " 42 " gives 42; text that cannot be
				// parsed is rethrown wrapped in a MarshalException.
				return Integer.parseInt(s.trim());
			}
			catch (Exception e)
			{
				throw new IllegalArgumentException(new MarshalException(e));
			}
		}
	}

	public Class getFieldType()
	{
		return Integer.class;
	}
}
