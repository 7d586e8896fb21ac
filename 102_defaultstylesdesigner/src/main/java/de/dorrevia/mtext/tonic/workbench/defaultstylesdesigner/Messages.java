package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner;

import de.dorrevia.mtext.workbench.common.MessageHelper;

import java.util.ResourceBundle;

/**
 *  Utility functionality for retrieving text messages from a resource bundle.
 */

public class Messages
{
	// Name of messages bundle
	private static final String BUNDLE_NAME =
		"de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner.messages"; //$NON-NLS-1$

	/**
	 * The bundle is loaded once, when the class initializes. If it is missing, getBundle throws
	 * MissingResourceException, class initialization fails, and every later use of Messages fails
	 * too.
	 */
	private static final MessageHelper HELPER =
		new MessageHelper(ResourceBundle.getBundle(BUNDLE_NAME));

	/**
	 * No instances; all access goes through the static methods.
	 */
	private Messages()
	{
		super();
	}

	/**
	 * Check if the bundle contains a message string with a given key.
	 * @param key  The key of the message string to be tested for existency.
	 */
	public static boolean isDefined(String key)
	{
		return HELPER.isDefined(key);
	}

	/**
	 * Return message with given key.
	 * @param key  key of message
	 * @return message
	 */
	public static String getString(String key)
	{
		return HELPER.getString(key);
	}

	/**
	 * Return message with given key.
	 * @param key  Key of message.
	 * @param escapeForMessageFormat  If <code>true</code> single quotes in the string are doubled in order that java.text.MessageFormat can be applied to the string.
	 * @return The string with the given key from the bundle.
	 */
	public static String getString(String key, boolean escapeForMessageFormat)
	{
		// With the flag set, single quotes are doubled so that the string can later be passed to
		// MessageFormat.
		return HELPER.getString(key, escapeForMessageFormat);
	}

	/**
	 * Return formated message with given <code>key</code>. For further documentation on the pattern syntax please refer to {@link java.text.MessageFormat}.
	 * @param key key of message
	 * @param parameters parameters for substitution
	 * @return formated message
	 */
	public static String format(String key, Object... parameters)
	{
		return HELPER.format(key, parameters);
	}

	/**
	 * Get resource bundle of messages.
	 * @return resource bundle.
	 */
	public static ResourceBundle getBundle()
	{
		return HELPER.getBundle();
	}
}
