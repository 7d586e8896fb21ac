package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.util.options.EnumerationOption;

/**
 * Application option for a startup folder type.
 */
public class StartupFolderOption extends EnumerationOption
{
	/**
	 * The allowed values are the names from StartupFolder.names(), passed to the base option.
	 */
	private static final String[] VALUES = StartupFolder.names();

	/**
	 * Create a new application option for a startup folder type with a preference node.
	 * 
	 * @param name
	 *            the option name
	 * @param description
	 *            the option description
	 * @param value
	 *            the startup folder type to be used as value
	 */
	public StartupFolderOption(String name, String description, StartupFolder value)
	{
		// A null folder passes a null value on; otherwise the enum constant's name() is stored.
		super(VALUES, name, description, (value == null ? null : value.name()));
	}

	/**
	 * Create a new application option for a startup folder type with a preference node.
	 * 
	 * @param name
	 *            the option name
	 * @param description
	 *            the option description
	 * @param value
	 *            the startup folder type to be used as value
	 * @param persistent
	 *            <code>true</code> to create an option with a preference node
	 */
	public StartupFolderOption(String name, String description, StartupFolder value, boolean persistent)
	{
		super(VALUES, name, description, (value == null ? null : value.name()), persistent);
	}

	/**
	 * Get this option as a object value (startup folder type).
	 * 
	 * @return the startup folder type value associated with this option
	 */
	@Override
	public Object getValueAsObject()
	{
		String result = getValue();
		try
		{
			// The lookup uses the lower-cased stored text. Text that matches no constant gives
			// null instead of an exception.
			return (result == null ? null : StartupFolder.valueOf(result.toLowerCase()));
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
	}
}
