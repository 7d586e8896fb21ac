package de.dorrevia.moms.mdo.logging;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Message {
	/**
	 * Constant value giving the name of the resource bundle containing this
	 * application log messages
	 */
	private static final String BUNDLE_NAME = "de.dorrevia.moms.mdo.logging.resources.messages";

	/**
	 * The bundle is loaded once with English locale when the class is initialised. If it is
	 * missing, class initialisation fails.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME, Locale.ENGLISH);

	/**
	 * Reads a log string by key from resource bundle
	 * 
	 * @param key
	 *            message key for string lookup in resource bundle
	 * @param defaultMessage
	 *            default return value in case lookup fails
	 * @return message string found in resource bundle (or default string in
	 *         case lookup fails)
	 */
	private static String getString(String key, String defaultMessage) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return defaultMessage;
		}
	}

	/**
	 * Looks up the key text before the first underscore, so "B2B_I_DONE" gets the prefix stored
	 * under "B2B". Keys without an underscore, or without a prefix entry, get "".
	 */
	private static String getPrefix(String key) {
		// define prefix corresponding to message key
		int indexUnderscore = key.indexOf('_');

		if (indexUnderscore > -1) {
			String keyPrefix = key.substring(0, indexUnderscore);
			return getString(keyPrefix, "");
		} else {
			return "";
		}
	}

	/**
	 * @param key
	 *            key of message string to be retrieved
	 * @return message string found in resource bundle (or error message in case
	 *         lookup fails)
	 */
	public static String message(String key) {
		String prefix = getPrefix(key);
		// Even a missing key gets its prefix before the "not set" text.
		String msg = getString(key, "Key " + key + " not set");
		return prefix + msg;
	}

	/**
	 * @param key
	 *            key of message string to be retrieved
	 * @param arguments
	 *            placeholder arguments' values to replace certain substrings in
	 *            the message text
	 * @return message string found in resource bundle (or error message in case
	 *         lookup fails)
	 */
	public static String message(String key, Object... arguments) {
		// The pattern goes through MessageFormat, so single quotes and braces in bundle texts
		// follow its quoting rules.
		String pattern = getString(key, "Key " + key + " not set");
		String prefix = getPrefix(key);
		return prefix + MessageFormat.format(pattern, arguments);
	}
}
