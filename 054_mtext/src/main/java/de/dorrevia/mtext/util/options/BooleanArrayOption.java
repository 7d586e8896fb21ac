package de.dorrevia.mtext.util.options;

import java.util.BitSet;

/**
 * An Option for an array of boolean values.
 * Represented as a string containing a sequence of '1' and '0'
 */
public class BooleanArrayOption extends Option implements Cloneable
{
	private BitSet mValue;

	/**
	 * Create an boolean array option.
	 * 
	 * @param name
	 *            the name of the option to create.
	 */
	public BooleanArrayOption(String name, String description, String value)
	{
		super(name, description);
		mValue = new BitSet();
		setValue(value);
	}
	
	/**
	 * Create an boolean array option.
	 * 
	 * @param name
	 *            the name of the option to create.
	 */
	public BooleanArrayOption(String name, String description, boolean persistent, String value)
	{
		super(name, description, persistent);
		mValue = new BitSet();
		setValue(value);
	}

	/**
	 * Create a boolean array option and initialize it from context.
	 * 
	 * @param contextSection
	 *            the section in the context to get initial values from.
	 * @param key
	 *            the key in the context to get an initial value from.
	 * @param default value to use if otherwise unspecified
	 */
	public BooleanArrayOption(String name, String description, String[] contextSection, String key, String value)
	{
		super(name, description, contextSection, key);
		mValue = new BitSet();
		setValue(value);
	}

	/**
	 * Create a boolean array option and initialize it from context.
	 * 
	 * @param contextSection
	 *            the section in the context to get initial values from.
	 * @param key
	 *            the key in the context to get an initial value from.
	 * @param default value to use if otherwise unspecified
	 */
	public BooleanArrayOption(String name, String description, String[] contextSection, String key, boolean persistent, String value)
	{
		super(name, description, contextSection, key, persistent);
		mValue = new BitSet();
		setValue(value);
	}

	/**
	 * @see Option#getValueAsObject()
	 */
	public Object getValueAsObject()
	{
		StringBuffer result = new StringBuffer();
		// BitSet.length() is one past the highest set bit, so trailing false entries are dropped:
		// bits 1,1,0,0 render as "11", and all false renders as the empty string.
		for (int i = 0; i < mValue.length(); i++)
			result.append(isValue(i) ? '1' : '0');
		return result.toString();
	}

	/**
	 * @see Option#loadFromContext(IContext, String[], String, boolean)
	 */
	protected void loadFromContext(IContext context, String[] contextSection, String contextKey, boolean defaultValue)
	{
		// A missing entry keeps the current bits; an empty string clears them.
		String value = context.getString(contextSection, contextKey, null);
		if (value != null)
			setValue(value);
	}

	/**
	 * Set the value of the option. If val is neither boolean[] nor String the value is ignored.
	 * 
	 * @param val
	 *            the value to set.
	 * @see BooleanArrayOption#setValue(int, boolean)
	 */
	public void setValue(Object val)
	{
		// Bits beyond the length of val are cleared. With current "1111", setValue("10") yields
		// "1".
		if (val instanceof boolean[])
		{
			boolean bv[] = (boolean[]) val;
			mValue.clear();
			for (int i = 0; i < bv.length; i++)
				setValue(i, bv[i]);
		}
		else if (val instanceof String)
		{
			String sv = (String) val;
			mValue.clear();
			for (int i = 0; i < sv.length(); i++)
				setValue(i, sv.charAt(i) == '1');
		}
	}

	/**
	 * Determine whether the index'th array element represented by this option is true.
	 * 
	 * @return whether the specified array element of the option is true.
	 */
	public boolean isValue(int index)
	{
		return mValue.get(index);
	}

	/**
	 * set the value of the index'th array element represented by this option.
	 * 
	 * @param value
	 *            the value to set for the specified array element.
	 */
	public void setValue(int index, boolean value)
	{
		if (value)
			mValue.set(index);
		else
			mValue.clear(index);
	}

	public Object clone()
	{
		Object result = super.clone();
		((BooleanArrayOption) result).mValue = (BitSet) mValue.clone();
		return result;
	}
}
