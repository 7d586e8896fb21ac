/*
 * Looks up texts by key in a resource bundle that is loaded once, when the class initialises.
 */
package de.dorrevia.moms.client.ocl.converter;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the OCL converter, read from the bundle
 * de/dorrevia/moms/client/ocl/converter/messages.properties.
 */
public class Messages {
	private static final String BUNDLE_NAME = "de.dorrevia.moms.client.ocl.converter.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key wrapped in exclamation marks instead of throwing; for
			// example, Foo gives !Foo!.
			return '!' + key + '!';
		}
	}
}
