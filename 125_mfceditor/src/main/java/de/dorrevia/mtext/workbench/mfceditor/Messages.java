package de.dorrevia.mtext.workbench.mfceditor;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages are looked up in one bundle that is loaded when the class is initialised.
 */
public class Messages {
	private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.mfceditor.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * Returns the key from the default resource bundle for mFC Editor editor.
	 * 
	 * @param key the resources key as a string
	 * @return the resources value
	 */
	public static String getString(String key) {
		try {
			return (getBundleString(key));
		} catch (MissingResourceException e) {
			// A missing key gives the key wrapped in exclamation marks, e.g. "!Foo!", instead of
			// an exception.
			return ('!' + key + '!');
		}
	}

	protected static String getBundleString(String key) throws MissingResourceException {
		String value = RESOURCE_BUNDLE.getString(key);
		// The "TRANSLATE: " marker prefix is removed, so the rest of the value is shown as is.
		if (value.startsWith("TRANSLATE: ")) {
			value = value.substring("TRANSLATE: ".length());
		}

		return value;
	}

	/**
	 * Returns the key from the default resource bundle for mFC Editor editor, uisng a
	 * format.
	 * 
	 * @param key the resources key as a string including format placeholders (e.g. {0},
	 *        {1} etc.)
	 * @param parameters the parameters used for inserting into the format placeholders
	 * @return the formatted resources value for the key
	 */
	public static String format(String key, Object... parameters) {
		// The placeholders are filled into the resolved value. A missing key formats "!key!" with
		// no substitution.
		return MessageFormat.format(getString(key), parameters);
	}

}
