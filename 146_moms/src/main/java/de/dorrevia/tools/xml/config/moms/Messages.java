/*
 * Looks up the plug-in's texts in a resource bundle that is loaded once with the class.
 */
package de.dorrevia.tools.xml.config.moms;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the moms configuration plug-in.
 */
public class Messages {

	private static final String BUNDLE_NAME = "de.dorrevia.tools.xml.config.moms.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key comes back marked, e.g. "Title" as "!Title!", instead of throwing.
			return '!' + key + '!';
		}
	}
}
