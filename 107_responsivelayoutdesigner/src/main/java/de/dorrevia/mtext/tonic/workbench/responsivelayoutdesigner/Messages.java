/*
 * Gives the plugin static access to its localized strings by forwarding every call to one shared
 * MessageHelper built around the plugin's messages resource bundle.
 */
package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner;

import de.dorrevia.mtext.workbench.common.MessageHelper;

import java.util.ResourceBundle;

public class Messages {

    private static final String BUNDLE_NAME = "de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner.messages"; //$NON-NLS-1$

    /**
     * The bundle is loaded once, when the class is initialized. ResourceBundle.getBundle throws
     * MissingResourceException if the bundle cannot be found, so the first use of Messages would
     * then fail.
     */
    private static final MessageHelper HELPER = new MessageHelper(ResourceBundle.getBundle(BUNDLE_NAME));

    private Messages() {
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
