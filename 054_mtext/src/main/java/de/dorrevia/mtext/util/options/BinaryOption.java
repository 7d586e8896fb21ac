package de.dorrevia.mtext.util.options;

import de.dorrevia.mtext.util.Base64;

/**
 * An Option that contains binary data as a byte array.
 * Represented in base64 encoding as a string.
 */
public class BinaryOption extends Option
{
	private byte mValue[];

	/**
	 * Create an binary option.
	 * 
	 * @param name
	 *            the name of the option to create.
	 */
	public BinaryOption(String name, String description, byte[] value)
	{
		super(name, description);
		mValue = value;
	}

	/**
	 * Create a binary option and initialize it from context.
	 * 
	 * @param contextSection
	 *            the section in the context to get initial values from.
	 * @param key
	 *            the key in the context to get an initial value from.
	 * @param default value to use if otherwise unspecified
	 */
	public BinaryOption(String name, String description, String[] contextSection, String key, byte[] value)
	{
		super(name, description, contextSection, key);
		mValue = value;
	}

	/**
	 * @see Option#getValueAsObject()
	 */
	public Object getValueAsObject()
	{
		// Null and empty arrays both render as the empty string.
		return (mValue == null || mValue.length == 0) ? "" : Base64.encode(mValue);
	}

	/**
	 * @see Option#loadFromContext(IContext, String[], String, boolean)
	 */
	protected void loadFromContext(IContext context, String[] contextSection, String contextKey, boolean defaultValue)
	{
		// An empty or missing context entry keeps the current value instead of clearing it.
		String value = context.getString(contextSection, contextKey, "");
		if (value.length() > 0)
			setValue(value);
	}

	/**
	 * Set the value of the option. If val is neither byte[] nor String the value is ignored.
	 * 
	 * @param val
	 *            the value to set.
	 */
	public void setValue(Object val)
	{
		if (val instanceof byte[])
			mValue = (byte[]) val;
		else if (val instanceof String)
		{
			String stringValue = (String) val;
			// The empty string becomes an empty array, not null, and is not decoded.
			mValue = stringValue.length() > 0 ? Base64.decode((String) val) : new byte[0];
		}
	}

	/**
	 * Get the value of the option.
	 * 
	 * @return the value of the option.
	 */
	public byte[] getValue()
	{
		return mValue;
	}
}
