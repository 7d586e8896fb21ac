/*
 * Holds a single string option value. Every constructor passes through setValue, which maps null
 * to "", so getValue does not return null. The context lookup falls back to the current value.
 */
package de.dorrevia.mtext.util.options;

public class StringOption extends Option
{
	private String mValue;

	public StringOption(String name, String description, String value)
	{
		super(name, description);
		setValue(value);
	}
	
	public StringOption(String name, String description, String value, boolean persistent)
	{
		super(name, description, persistent);
		setValue(value);
	}
	
	public StringOption(String name, String description,
		String[] contextSection, String contextKey, String value)
	{
		super(name, description, contextSection, contextKey);
		setValue(value);
	}
		
	public StringOption(String name, String description,
		String[] contextSection, String contextKey, String value, boolean persistent)
	{
		super(name, description, contextSection, contextKey, persistent);
		setValue(value);
	}
		
  /** {@inheritDoc} */  
  @Override
  public Object getValueAsObject()
	{
		return mValue;
	}

  /** {@inheritDoc} */  
  @Override
  protected void loadFromContext(IContext context, String[] contextSection, String contextKey, boolean defaultValue)
	{
		// Passing mValue as the default keeps the current string when the context has no entry.
		setValue(context.getString(contextSection, contextKey, mValue));
	}

  /** {@inheritDoc} */  
  @Override
  public void setValue(Object value)
	{
		// Any object is stored as its toString text, for example an Integer 5 becomes "5".
		mValue = value == null ? "" : value.toString();
	}
	
	public String getValue()
	{
		return mValue;
	}
}
