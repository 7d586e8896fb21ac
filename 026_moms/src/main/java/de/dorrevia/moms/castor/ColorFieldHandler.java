/*
 * Maps a java.awt.Color property to and from a "#RRGGBB" hex string for Castor, reaching the
 * property through reflective get and set methods whose names are built from the mapped field
 * name. Reading formats the color, writing decodes the string, and resetting sets the property to
 * null.
 */
package de.dorrevia.moms.castor;

import java.awt.Color;
import java.lang.reflect.Method;

import org.exolab.castor.mapping.AbstractFieldHandler;

public class ColorFieldHandler extends AbstractFieldHandler
{
	/**
	 * Each constant's toString gives the accessor prefix that getMethodName joins with the
	 * capitalised field name.
	 */
	private enum MethodType {
		GET {
			@Override
			public String toString()
			{
				return "get";
			}
		},
		SET {
			@Override
			public String toString()
			{
				return "set";
			}
		}
	}
	
	@Override
	public Object getValue(Object object) throws IllegalStateException
	{
		Color color;
		try
		{
			color = getColor(object);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Error calling getter for field " + super.getFieldDescriptor().getFieldName() + " to get Color.", e);
		}
		// Example: the opaque Color(255,128,0) has getRGB 0xFFFF8000, giving hex "ffff8000";
		// dropping the two alpha digits gives "#FF8000". A null color yields null.
		if (color != null)
		{
			// "#RRGGBB" without the alpha component
			String _color = "#" + Integer.toHexString(color.getRGB()).substring(2).toUpperCase();
			return _color;
		}
		else
		{
			return null;
		}
	}

	@Override
	public Object newInstance(Object object) throws IllegalStateException
	{
		return null;
	}
	
	@Override
	public Object newInstance(Object object, Object[] args) throws IllegalStateException
	{
		return null;
	}

	@Override
	public void resetValue(Object object) throws IllegalStateException, IllegalArgumentException
	{
		try
		{
			setColor(object, null);		
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Error calling setter for field " + super.getFieldDescriptor().getFieldName() + " to set Color.", e);
		}
	}

	@Override
	public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException
	{
		Color color = null;
		// Any value that is not a String, null included, clears the color. Color.decode accepts
		// forms such as "#FF8000" or "0xFF8000" and throws NumberFormatException on other text;
		// that exception is not wrapped, because decoding runs before the try.
		if (value instanceof String)
		{
			color = Color.decode(value.toString().trim());
		}

		try
		{
			setColor(object, color);		
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Error calling setter for field " + super.getFieldDescriptor().getFieldName() + " to set Color.", e);
		}
	}

	private void setColor(Object object, Color color) throws Exception
	{
		String methodName = getMethodName(MethodType.SET);
		Method method = object.getClass().getMethod(methodName, new Class[]{Color.class});
		method.invoke(object, new Object[] { color });
	}
	
	private Color getColor(Object object) throws Exception
	{
		String methodName = getMethodName(MethodType.GET);
		Method method = object.getClass().getMethod(methodName, new Class[]{});
		return (Color) method.invoke(object, new Object[]{});
	}
	
	/**
	 * For the field name "background" this yields "getBackground" or "setBackground"; setColor
	 * then looks up that method with a single Color parameter.
	 */
	private String getMethodName(MethodType methodType)
	{
		String fieldName = super.getFieldDescriptor().getFieldName();
		String methodName = new StringBuilder(methodType.toString())
		       .append(new String(fieldName.substring(0, 1)).toUpperCase())
		       .append(fieldName.substring(1))
		       .toString();
		return methodName;
	}
}
