/*
 * Loads the validator's message texts from a resource bundle once, at class load. A missing key
 * yields the key wrapped in exclamation marks instead of an exception, and the varargs overload
 * fills MessageFormat placeholders such as {0}.
 */
package de.dorrevia.moms.mdo.configuration.validator;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "de.dorrevia.moms.mdo.configuration.validator.resources.messages";

	private static final ResourceBundle RESOURCE_BUNDLE =
		ResourceBundle.getBundle(BUNDLE_NAME);

	public static String getString(
		final String key
	) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

	public static String getString(
		final String key,
		final Object... arguments
	) {
		// A missing key is formatted too, so the fallback text still comes back.
		return MessageFormat.format(getString(key), arguments);
	}
}
