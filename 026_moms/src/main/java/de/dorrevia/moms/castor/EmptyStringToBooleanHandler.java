/*
 * Converts a Boolean field to and from its string form for Castor, mapping null or an empty string
 * to null. On read, any trimmed text other than "true", ignoring case, becomes false.
 */
package de.dorrevia.moms.castor;

import org.exolab.castor.mapping.GeneralizedFieldHandler;

public class EmptyStringToBooleanHandler extends GeneralizedFieldHandler
{
	public Object convertUponGet(Object value)
	{
		if (value == null)
		{
			return null;
		}
		else
		{
			return Boolean.toString(((Boolean)value).booleanValue());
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
			return Boolean.parseBoolean(s.trim());
		}
	}

	public Class getFieldType()
	{
		return Boolean.class;
	}
}
