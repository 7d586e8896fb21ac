/*
 * Looks up the barcode editor's texts by key in a resource bundle that is loaded once, when the
 * class is initialized.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.barcodeeditor;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the barcode editor's example values, read from the bundle
 * de/dorrevia/moms/configuration/extension/stack/marking/barcodeeditor/messages.properties.
 */
public class Messages {
	private static final String BUNDLE_NAME = "de.dorrevia.moms.configuration.extension.stack.marking.barcodeeditor.messages";

	/**
	 * Loaded in the static initializer. If the bundle is missing, getBundle throws
	 * MissingResourceException and the class fails to initialize.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key does not throw: key "x" comes back as "!x!", so the gap is visible in
			// the text that is shown.
			return '!' + key + '!';
		}
	}
}
