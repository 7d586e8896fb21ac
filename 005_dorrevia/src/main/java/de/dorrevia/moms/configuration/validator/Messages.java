/*
 * Returns validator texts from a resource bundle that is loaded once, when the class is
 * initialized, and fills their placeholders with MessageFormat.
 */
package de.dorrevia.moms.configuration.validator;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the moms configuration validators, read from the bundle
 * de/dorrevia/moms/configuration/validator/messages.properties.
 */
public class Messages {
	private static final String BUNDLE_NAME = "de.dorrevia.moms.configuration.validator.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key does not throw: the key comes back between exclamation marks, so key x
			// yields !x!, and format then uses that text as its pattern.
			return '!' + key + '!';
		}
	}

	public static String format(String key, Object... arguments) {
		return MessageFormat.format(getString(key), arguments);
	}
}
