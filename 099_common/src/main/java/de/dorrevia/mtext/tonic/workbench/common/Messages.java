/*
 * Static facade that forwards each lookup, formatting and bundle request to one shared
 * MessageHelper, which wraps the messages resource bundle of this package.
 */
package de.dorrevia.mtext.tonic.workbench.common;

import de.dorrevia.mtext.workbench.common.MessageHelper;

import java.util.ResourceBundle;

public class Messages {
	private static final String BUNDLE_NAME = "de.dorrevia.mtext.tonic.workbench.common.messages";
	/**
	 * The bundle is loaded once, when the class is initialized. If it cannot be found,
	 * ResourceBundle.getBundle throws, and then every use of this class fails.
	 */
	private static final MessageHelper HELPER = new MessageHelper(ResourceBundle.getBundle(BUNDLE_NAME));

	private Messages() {
		// Empty constructor since all methods are static.
	}

	public static boolean isDefined(String key) {
		return HELPER.isDefined(key);
	}

	public static String getString(String key) {
		return HELPER.getString(key);
	}

	public static String getString(String key, boolean escapeForMessageFormat) {
		return HELPER.getString(key, escapeForMessageFormat);
	}

	public static String format(String key, Object... parameters) {
		return HELPER.format(key, parameters);
	}

	public static ResourceBundle getBundle() {
		return HELPER.getBundle();
	}

}
