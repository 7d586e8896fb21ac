/*
 * Holds a Rectangle value and converts it to and from "x,y,width,height" text, which is the form
 * getValueAsObject hands out and loadFromContext reads. setValue accepts a Rectangle, a String or
 * null; any other type leaves the value unchanged. The rectangle is copied both on the way in and
 * on the way out, so callers never share the stored instance.
 */
package de.dorrevia.mtext.util.options;

import java.awt.Rectangle;
import java.util.StringTokenizer;

public class RectangleOption extends Option
{
	/**
	 * May be null, which is written out as an empty string.
	 */
	private Rectangle mValue;

	public RectangleOption(String name, String description, Rectangle value)
	{
		super(name, description);
		
		mValue = value;
	}
	
	public RectangleOption(String name, String description, boolean persistent, Rectangle value)
	{
		super(name, description, persistent);
		
		mValue = value;
	}
	
	public RectangleOption(String name, String description,
		String[] contextSection, String contextKey, Rectangle value)
	{
		super(name, description, contextSection, contextKey);
		
		mValue = value;
	}
		
	public RectangleOption(String name, String description,
		String[] contextSection, String contextKey, boolean persistent, Rectangle value)
	{
		super(name, description, contextSection, contextKey, persistent);
		
		mValue = value;
	}
		
  /** {@inheritDoc} */  
  @Override
  public void setValue(Object value)
	{
		if (value instanceof Rectangle)
		{
			// Cloned so that later changes to the caller's rectangle do not alter this option.
			mValue = (Rectangle)((Rectangle)value).clone();
		}
		else if (value instanceof String)
		{
			// A parse failure throws IllegalArgumentException before the assignment, so mValue
			// keeps its previous value.
			mValue = stringToValue((String)value);
		}
		else if (value == null)
		{
			mValue = null;
		}
	}

  /** {@inheritDoc} */  
  @Override
  public Object getValueAsObject()
	{
		return valueToString();
	}
	
	public Rectangle getValue()
	{
		return mValue == null ? null : (Rectangle)mValue.clone();
	}
	
	/**
	 * Fields without a number stay 0, so "10,20" gives (10,20,0,0). StringTokenizer skips empty
	 * tokens, so "1,,2" gives (1,2,0,0). A fifth number throws, and so does a token with spaces
	 * such as " 5", because it is not trimmed before parseInt.
	 */
	private Rectangle stringToValue(String value)
	{
		int[] values = new int[4];
		StringTokenizer tok = new StringTokenizer(value, ",");
		int idx = 0;
	
		while (tok.hasMoreTokens())
		{
			if (idx >= values.length)
			{
				throw new IllegalArgumentException("Invalid rectangle option value '" + value + "'");
			}
			
			String next = tok.nextToken();
			try
			{
				values[idx] = Integer.parseInt(next);
				idx++;
			}
			catch (NumberFormatException e)
			{
				throw new IllegalArgumentException("Invalid rectangle option value '" + value + "'");
			}
		}
		
		return new Rectangle(values[0], values[1], values[2], values[3]);
	}
	
	/**
	 * Produces the form stringToValue reads back, for example (1,2,30,40) becomes "1,2,30,40".
	 */
	private String valueToString()
	{
		if (mValue == null) return "";
		
		StringBuilder result = new StringBuilder();
		result.append(mValue.x);
		result.append(",");
		result.append(mValue.y);
		result.append(",");
		result.append(mValue.width);
		result.append(",");
		result.append(mValue.height);
		return result.toString();
	}
	
  /** {@inheritDoc} */  
  @Override
  protected void loadFromContext(IContext context, String[] contextSection, String contextKey, boolean defaultValue)
	{
		// The current value is passed as the default. The empty-string check keeps the value
		// unchanged when the default is empty, rather than parsing "" into (0,0,0,0).
		String value = context.getString(contextSection, contextKey, valueToString());
		if (value.length() > 0) setValue(value);
	}
}
