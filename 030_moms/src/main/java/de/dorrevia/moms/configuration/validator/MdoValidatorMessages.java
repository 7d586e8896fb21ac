/*
 * Looks up validator message texts in a resource bundle loaded once, when the class is
 * initialised; the overload fills {n} placeholders through MessageFormat.
 */
package de.dorrevia.moms.configuration.validator;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MdoValidatorMessages {
	private static final String BUNDLE_NAME = "de.dorrevia.moms.configuration.validator.mdo.resources.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key wrapped in exclamation marks, e.g. "!abc!", instead of
			// throwing.
			return "!" + key + "!";
		}
	}
	
	public static String getString(String key, Object ... arguments) {
		return MessageFormat.format(getString(key), arguments);
	}
}
