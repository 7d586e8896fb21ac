package de.dorrevia.mtext.util.options;

/**
 * An Option for a boolean value.
 */
public class BooleanOption extends Option
{
	private boolean mValue;

	/**
	 * Create an Boolean option.
	 * 
	 * @param name
	 *            the name of the option to create.
	 * @param value
	 *            the value of the option to create.
	 */
	public BooleanOption(String name, String description, boolean value)
	{
		this(name, description, value, true);
		mValue = value;
	}
	
	/**
	 * Variant with an explicit persistence flag; the constructors without one pass true.
	 */
	public BooleanOption(String name, String description, boolean value, boolean persistent)
	{
		super(name, description, persistent);
		mValue = value;
	}

	/**
	 * Create a boolean option and initialize it from context.
	 * 
	 * @param contextSection
	 *            the section in the context to get initial values from.
	 * @param key
	 *            the key in the context to get an initial value from.
	 * @param the
	 *            default value to use when there is nothing in the context.
	 */
	public BooleanOption(String name, String description, String[] contextSection, String key, boolean value)
	{
		this(name, description, contextSection, key, value, true);
	}

	/**
	 * Create a boolean option and initialize it from context.
	 * 
	 * @param contextSection
	 *            the section in the context to get initial values from.
	 * @param key
	 *            the key in the context to get an initial value from.
	 * @param the
	 *            default value to use when there is nothing in the context.
	 */
	public BooleanOption(String name, String description, String[] contextSection, String key, boolean value, boolean persistent)
	{
		super(name, description, contextSection, key, persistent);
		mValue = value;
	}
	
	/**
	 * Get the value of the option.
	 * 
	 * @return the value of the option.
	 */
	public boolean getValue()
	{
		return mValue;
	}

	/**
	 * Set the value of the option.
	 * 
	 * @param val
	 *            the value to set.
	 */
	void setValue(boolean val)
	{
		mValue = val;
	}

	/**
	 * Set the value of the option. If val is neither boolean nor String the value is ignored.
	 * 
	 * @param val
	 *            the value to set.
	 * @see BooleanOption#setValue(boolean)
	 */
	public void setValue(Object val)
	{
		// Objects that are neither Boolean nor String, including null, leave the value unchanged.
		if (val instanceof Boolean)
			setValue(((Boolean) val).booleanValue());
		else if (val instanceof String)
		{
			String stringValue = (String) val;
			// Only "true" and "1", ignoring case, give true; any other string, including "yes" or
			// the empty string, gives false.
			setValue(stringValue.equalsIgnoreCase(Boolean.TRUE.toString()) || stringValue.equalsIgnoreCase("1"));
		}
	}

	/**
	 * Helper method that evaluates the object to a boolean.
	 * 
	 * @param value
	 *            the object to evaluate. Can be either a Boolean or a String:
	 *            "true" or "1" to evaluate to true,
	 *            every other String to false.
	 *            Any other object evaluates to the given default value.
	 * @param defaultValue
	 *            the value to return if the given object is neither a Boolean nor a String.
	 * @return the boolean value the object evaluates to. if the given object is invalid the given defaultValue is returned.
	 */
	public static boolean evaluate(Object value, boolean defaultValue)
	{
		// Same string rule as setValue(Object); only non-Boolean, non-String input, including
		// null, falls back to defaultValue.
		if (value instanceof Boolean)
			return ((Boolean) value).booleanValue();
		else if (value instanceof String)
		{
			String stringValue = (String) value;
			return stringValue.equalsIgnoreCase(Boolean.TRUE.toString()) || stringValue.equalsIgnoreCase("1");
		}
		return defaultValue;
	}

	/**
	 * @see Option#getValueAsObject()
	 */
	public Object getValueAsObject()
	{
		return Boolean.valueOf(mValue);
	}

	/**
	 * @see Option#loadFromContext(IContext, String[], String, boolean)
	 */
	protected void loadFromContext(IContext context, String[] contextSection, String contextKey, boolean defaultValue)
	{
		// The current value is the fallback, so a missing entry leaves it unchanged; parsing of
		// the entry is up to the context.
		setValue(context.getBoolean(contextSection, contextKey, getValue()));
	}
}
