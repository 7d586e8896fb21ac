package de.dorrevia.mtext.util.options;

/**
 * An Option for a string value that may only be from a set of possible values.
 */
public class EnumerationOption extends StringOption
{
	private final String[] mPossibleValues;

	private String[] mPossibleValuesLocalized;

	/**
	 * Create an enumeration option.
	 * 
	 * @param name
	 *            the name of the option to create.
	 * @param value
	 *            the value of the option to create.
	 */
	public EnumerationOption(String[] possibleValues, String name, String description, String value)
	{
		super(name, description, value);
		mPossibleValues = possibleValues;
	}
	
	/**
	 * Create an enumeration option.
	 * 
	 * @param name
	 *            the name of the option to create.
	 * @param value
	 *            the value of the option to create.
	 */
	public EnumerationOption(String[] possibleValues, String name, String description, String value, boolean persistent)
	{
		super(name, description, value, persistent);
		mPossibleValues = possibleValues;
	}

	/**
	 * Create an enumeration option and initialize it from context.
	 * 
	 * @param contextSection
	 *            the section in the context to get initial values from.
	 * @param key
	 *            the key in the context to get an initial value from.
	 * @param the
	 *            default value to use if otherwise unspecified
	 */
	public EnumerationOption(String[] possibleValues, String name, String description, String[] contextSection, String key, String value)
	{
		super(name, description, contextSection, key, value);
		mPossibleValues = possibleValues;
	}

	/**
	 * Create an enumeration option and initialize it from context.
	 * 
	 * @param contextSection
	 *            the section in the context to get initial values from.
	 * @param key
	 *            the key in the context to get an initial value from.
	 * @param the
	 *            default value to use if otherwise unspecified
	 */
	public EnumerationOption(String[] possibleValues, String name, String description, String[] contextSection, String key, String value, boolean persistent)
	{
		super(name, description, contextSection, key, value, persistent);
		mPossibleValues = possibleValues;
	}

	/**
	 * Get the possible values of this option.
	 * 
	 * @return the possible values of this option.
	 */
	public String[] getPossibleValues()
	{
		// The array itself is returned, so changes made by the caller are seen by this option.
		return mPossibleValues;
	}

	/**
	 * Get the localized possible values of this option.
	 * 
	 * @return the localized possible values of this option, or the possible values if none are set.
	 */
	public String[] getPossibleValuesLocalized()
	{
		// Without localized values the raw possible values are returned, so the result is non-null
		// whenever possibleValues was non-null.
		return mPossibleValuesLocalized == null ? mPossibleValues : mPossibleValuesLocalized;
	}

	/**
	 * Set the localized possible values of this option.
	 */
	public void setPossibleValuesLocalized(String[] possibleValuesLocalized)
	{
		// Passing null switches back to the raw possible values.
		mPossibleValuesLocalized = possibleValuesLocalized;
	}
}
