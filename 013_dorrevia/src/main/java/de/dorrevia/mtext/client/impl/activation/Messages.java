package de.dorrevia.mtext.client.impl.activation;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Static access to this package's message bundle.
 */
public class Messages {
	private static final String BUNDLE_NAME = "de.dorrevia.mtext.client.impl.activation.messages";

	private static final ResourceBundle RESOURCE_BUNDLE;

	static {
		ResourceBundle bundle = null;
		// If the bundle is absent, getBundle throws and class initialization fails. Every later
		// use of Messages then fails with NoClassDefFoundError.
		bundle = ResourceBundle.getBundle(BUNDLE_NAME);
		RESOURCE_BUNDLE = bundle;
	}

	/**
	 * Checks if a message key is defined
	 * 
	 * @param key
	 *            the message key to check for
	 * @return <code>true</code> iff a message with the passed key is defined in
	 *         the associated message file
	 */
	public static boolean isDefined(String key) {
		try {
			RESOURCE_BUNDLE.getString(key);
			return true;
		} catch (MissingResourceException e) {
			return false;
		}
	}

	/**
	 * Gets a message defined in the associated message file
	 * 
	 * @param key
	 *            the message key to retrieve
	 * @return the msg that corresponds to the passed key or the key itself if
	 *         no msg is defined
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key yields the key itself, so callers always get a displayable string.
			return key;
		}
	}

	/**
	 * Formats a message defined in the associated message file using the passed
	 * parameter
	 * 
	 * @param key
	 *            the message key to retrieve
	 * @param parameter
	 *            the parameter used to format the message
	 * @return the formatted msg or the key itself if no msg is defined
	 */
	public static String format(String key, String parameter) {
		// A null parameter is rendered by MessageFormat as the text "null".
		Object[] parameterArray = { parameter };

		return format(key, parameterArray);
	}

	/**
	 * Formats a message defined in the associated message file using the passed
	 * parameters
	 * 
	 * @param key
	 *            the message key to retrieve
	 * @param parameters
	 *            the parameters used to format the message
	 * @return the formatted msg or the key itself if no msg is defined
	 */
	public static String format(String key, Object[] parameters) {
		// For a missing key the key itself becomes the pattern, so any braces or apostrophes in it
		// are read as pattern syntax.
		return MessageFormat.format(getString(key), parameters);

	}

	/**
	 * Gets the ResourceBundle used to retrieve messages
	 * 
	 * @return the ResourceBundle
	 */
	public static ResourceBundle getBundle() {
		return RESOURCE_BUNDLE;
	}
}
