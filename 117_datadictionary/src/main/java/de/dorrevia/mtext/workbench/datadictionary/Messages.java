/*
 * Gives static access to the messages resource bundle, which is loaded once when the class
 * initializes. getString strips the translate prefix from each value, and format first passes the
 * text through escapeForMessageFormat and then fills in the parameters with MessageFormat.
 */
package de.dorrevia.mtext.workbench.datadictionary;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

public class Messages {
	private static final String BUNDLE_NAME = //$NON-NLS-1$
		"de.dorrevia.mtext.workbench.datadictionary.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return de.dorrevia.mtext.util.localization.Localizator.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
		} catch (MissingResourceException e) {
			// A missing key comes back wrapped in exclamation marks, e.g. "title" gives "!title!",
			// instead of throwing.
			return '!' + key + '!';
		}
	}
	
	public static String getString(String key, boolean escapeForMessageFormat) {
		String result = getString(key);
		if (escapeForMessageFormat)
			result = de.dorrevia.mtext.util.localization.Localizator.escapeForMessageFormat(result);
		return result;
	}
	
	/**
	 * Returns the formated message with parameters replaced
	 * @param key
	 * @param parameters
	 * @return String
	 */
	public static String format(String key, Object... parameters) {
		// The placeholder for a missing key is escaped and formatted like any other text.
		return MessageFormat.format(getString(key, true), parameters);
	}

    public static ImageDescriptor getImageDescriptor(String imageFilePath) {
        return ImageDescriptor.createFromFile(Messages.class, imageFilePath);
    }

}
