/*
 * Gives static access to this plug-in's localized strings: one resource bundle is loaded when the
 * class is first used, wrapped in a MessageHelper, and every method forwards to that shared
 * helper.
 */
package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner;

import de.dorrevia.mtext.workbench.common.MessageHelper;

import java.util.ResourceBundle;

public class Messages {
    private static final String BUNDLE_NAME =
            "de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.messages";
    /**
     * Loaded during class initialization, so a missing bundle makes getBundle throw and the class
     * fail to initialize on first use.
     */
    private static final MessageHelper HELPER = new MessageHelper(ResourceBundle.getBundle(BUNDLE_NAME));

    private Messages() {}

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
