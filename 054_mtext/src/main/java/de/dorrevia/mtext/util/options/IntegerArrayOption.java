package de.dorrevia.mtext.util.options;

import java.util.StringTokenizer;

/**
 * An Option for an array of integer values.
 */
public class IntegerArrayOption extends Option
{
	private int[] mValue;

	/**
	 * Create an integer array option.
	 * 
	 * @param name
	 *            the name of the option to create.
	 * @param value
	 *            the value of the option to create.
	 */
	public IntegerArrayOption(String name, String description, int value[])
	{
		super(name, description);
		mValue = value;
	}

	/**
	 * Create an integer array option.
	 * 
	 * @param name
	 *            the name of the option to create.
	 * @param value
	 *            the value of the option to create.
	 */
	public IntegerArrayOption(String name, String description, int value[], boolean persistent)
	{
		super(name, description, persistent);
		mValue = value;
	}

	/**
	 * Create an integer array option and initialize it from context.
	 * 
	 * @param contextSection
	 *            the section in the context to get initial values from.
	 * @param key
	 *            the key in the context to get an initial value from.
	 * @param default value to use if otherwise unspecified
	 */
	public IntegerArrayOption(String name, String description, String[] contextSection, String key, int[] value)
	{
		super(name, description, contextSection, key);
		mValue = value;
	}

	/**
	 * Create an integer array option and initialize it from context.
	 * 
	 * @param contextSection
	 *            the section in the context to get initial values from.
	 * @param key
	 *            the key in the context to get an initial value from.
	 * @param default value to use if otherwise unspecified
	 */
	public IntegerArrayOption(String name, String description, String[] contextSection, String key, int[] value, boolean persistent)
	{
		super(name, description, contextSection, key, persistent);
		mValue = value;
	}

	/**
	 * Set the value of the option.
	 * 
	 * @param val
	 *            the value to set.
	 */
	public void setValue(Object val)
	{
		if (val instanceof int[])
			mValue = (int[]) val;
		else if (val instanceof String && ((String) val).length() > 0)
		{
			// StringTokenizer skips empty fields, so "1,,2" gives {1, 2}. Tokens are not trimmed,
			// so "1, 2" throws NumberFormatException.
			StringTokenizer tok = new StringTokenizer((String) val, ",");
			mValue = new int[tok.countTokens()];
			for (int i = 0; i < mValue.length; i++)
				mValue[i] = Integer.parseInt(tok.nextToken());
		}
	}

	/**
	 * @see Option#getValueAsObject()
	 */
	public Object getValueAsObject()
	{
		return getValueAsString();
	}

	/**
	 * Get the value as a string ( comma-separated )
	 */
	private String getValueAsString()
	{
		// A null array renders as the empty string, which setValue treats as no change.
		if (mValue == null)
			return "";

		StringBuilder result = new StringBuilder();
		for (int val : mValue)
		{
			if (result.length() > 0)
				result.append(",");
			result.append(val);
		}
		return result.toString();
	}

	/**
	 * Get the values of the option.
	 * 
	 * @return the value of the option.
	 */
	public int[] getValue()
	{
		return mValue;
	}

	/**
	 * @see Option#loadFromContext(IContext, String[], String, boolean)
	 */
	protected void loadFromContext(IContext context, String[] contextSection, String contextKey, boolean defaultValue)
	{
		// The current value is the fallback, so a missing entry reparses the same list.
		setValue(context.getString(contextSection, contextKey, getValueAsString()));
	}
}
