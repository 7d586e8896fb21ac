package de.dorrevia.mtext.workbench.common;

import java.util.ResourceBundle;

/**
 * Static access to the common plugin messages, all delegated to one shared MessageHelper.
 */
public class Messages {
	private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.common.messages"; //$NON-NLS-1$

	private static final MessageHelper HELPER;

	static {
		// Loaded once at class initialization. If the bundle is missing, getBundle throws and the
		// Messages class fails to initialize.
		HELPER = new MessageHelper(ResourceBundle.getBundle(BUNDLE_NAME));
	}

	private Messages() {
	}

	/**
	* @param key
	* @return <code>true</code> if the key <code>key</code> is specified in the resource bundle, otherwise <code>false</code>
	*/
	public static boolean isDefined(String key) {
		return HELPER.isDefined(key);
	}

	public static String getString(String key) {
		return HELPER.getString(key);
	}

	/**
	 * Returns the message for the message key <code>key</code>. If the Resource Bundle does not contain the message key, the message key is returned
	 * @param key
	 * @param messageFormat
	 * @return The message for the message key <code>key</code> or the <code>key</code> value itself
	 */
	public static String getString(String key, boolean messageFormat) {
		return HELPER.getString(key, messageFormat);
	}

	/**
	 * Formats the resource bundle <code>bundle</code> message specified with <code>key</code> with the parameter <code>parameters</code>.
	 * @param key
	 * @param parameters
	 * @return the formatted message
	 */
	public static String format(String key, Object... parameters) {
		return HELPER.format(key, parameters);
	}

	public static ResourceBundle getBundle() {
		return HELPER.getBundle();
	}
}
