package de.dorrevia.mtext.util.options;

/**
 * An Option for a numeric value.
 */
public class IntegerOption extends Option
{
	private int mValue;

	/**
	 * Create an integer option.
	 * 
	 * @param name
	 *            the name of the option to create.
	 * @param value
	 *            the value of the option.
	 */
	public IntegerOption(String name, String description, int value)
	{
		super(name, description);
		mValue = value;
	}

	/**
	 * Create an integer option.
	 * 
	 * @param name
	 *            the name of the option to create.
	 * @param value
	 *            the value of the option.
	 */
	public IntegerOption(String name, String description, int value, boolean persistent)
	{
		super(name, description, persistent);
		mValue = value;
	}

	/**
	 * Create an integer option and initialize it from context.
	 * 
	 * @param contextSection
	 *            the section in the context to get initial values from.
	 * @param key
	 *            the key in the context to get an initial value from.
	 * @param the
	 *            default value to use if otherwise unspecified
	 */
	public IntegerOption(String name, String description, String[] contextSection, String key, int value)
	{
		super(name, description, contextSection, key);
		mValue = value;
	}

	/**
	 * Create an integer option and initialize it from context.
	 * 
	 * @param contextSection
	 *            the section in the context to get initial values from.
	 * @param key
	 *            the key in the context to get an initial value from.
	 * @param the
	 *            default value to use if otherwise unspecified
	 */
	public IntegerOption(String name, String description, String[] contextSection, String key, int value, boolean persistent)
	{
		super(name, description, contextSection, key, persistent);
		mValue = value;
	}

	/**
	 * Set the value of the option. The value has to be a String or a numeric value
	 * 
	 * @param val
	 *            the value to set.
	 */
	public void setValue(Object val)
	{
		// Other Number types are narrowed with intValue(), so 2.9 becomes 2 and long values
		// outside int range wrap. Other object types are ignored.
		if (val instanceof Number)
			mValue = ((Number) val).intValue();
		else if (val instanceof String)
			mValue = Integer.parseInt((String) val);
	}

	/**
	 * Set the value of the option.
	 * 
	 * @param val
	 *            the value to set.
	 */
	void setValue(int val)
	{
		mValue = val;
	}

	/**
	 * Get the value of the option.
	 * 
	 * @return the value of the option.
	 */
	public int getValue()
	{
		return mValue;
	}

	/**
	 * @see Option#getValueAsObject()
	 */
	public Object getValueAsObject()
	{
		return mValue;
	}

	/**
	 * @see Option#loadFromContext(IContext, String[], String, boolean)
	 */
	protected void loadFromContext(IContext context, String[] contextSection, String contextKey, boolean defaultValue)
	{
		// The current value is the fallback; DorreViaContext also returns it when the entry is not a
		// valid number.
		setValue(context.getInteger(contextSection, contextKey, getValue()));
	}
}
