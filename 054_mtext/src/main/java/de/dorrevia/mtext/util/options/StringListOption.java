/*
 * Holds an ordered list of strings, persisted as comma-joined text and parsed back by splitting on
 * commas. The list itself overrides toString to produce that text. Both the object returned by
 * getValueAsObject and the default passed to the context therefore render as "a,b,c".
 */
package de.dorrevia.mtext.util.options;

import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

public class StringListOption extends Option
{
	/**
	 * Anonymous subclass whose toString gives "" for an empty list and "a,b" instead of the usual
	 * "[a, b]".
	 */
	private final ArrayList mValues = new ArrayList()
	{
		@Override
		public String toString()
		{
			if (isEmpty()) return "";
			
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < size(); i++)
			{
				if (i > 0) result.append(",");
				result.append(get(i));
			}
			
			return result.toString();
		}
	};
	
	public StringListOption(String name, String description)
	{
		super(name, description);
	}
	
	public StringListOption(String name, String description, boolean persistent)
	{
		super(name, description, persistent);
	}
	
	public StringListOption(String name, String description,
		String[] contextSection, String contextKey)
	{
		super(name, description, contextSection, contextKey);
	}
		
	public StringListOption(String name, String description,
		String[] contextSection, String contextKey, boolean persistent)
	{
		super(name, description, contextSection, contextKey, persistent);
	}
		
  /** {@inheritDoc} */  
  @Override
  public void setValue(Object value)
	{
		// Cleared first, so null or any type other than String or Collection leaves the list
		// empty.
		mValues.clear();
		
		if (value instanceof String)
		{
  		// Tokens are trimmed and empty ones are skipped: "a, b,,c " becomes [a, b, c]. An item
  		// that itself contains a comma comes back as two items.
  		StringTokenizer tok = new StringTokenizer(value.toString(), ",");
  		while (tok.hasMoreTokens())
  		{
  			mValues.add(tok.nextToken().trim());
  		}
  	}
  	else if (value instanceof Collection)
  	{
  	  	mValues.addAll((Collection)value);
	  }
	}

  /** {@inheritDoc} */  
  @Override
  public Object getValueAsObject()
	{
		// Returns the list object itself, so its overridden toString supplies the text form.
		return mValues;
	}

  /** {@inheritDoc} */  
  @Override
  protected void loadFromContext(IContext context, String[] contextSection, String contextKey, boolean defaultValue)
	{
		// The current list text is the default, so a missing key re-parses the existing items.
		setValue(context.getString(contextSection, contextKey, mValues.toString()));
	}
}
