package de.dorrevia.mtext.tonic.workbench.contentdesigner;

import de.dorrevia.mtext.workbench.common.MessageHelper;

import java.util.ResourceBundle;

/**
 * Static access to this plugin's message bundle. The bundle is loaded once when the class
 * initializes, so a missing bundle makes that initialization fail.
 */
public class Messages
{
    private static final String BUNDLE_NAME = "de.dorrevia.mtext.tonic.workbench.contentdesigner.messages";
    private static final MessageHelper HELPER = new MessageHelper(ResourceBundle.getBundle(BUNDLE_NAME));

    /**
     * Only static methods, so instances are not needed.
     */
    private Messages()
    {
    }

    public static boolean isDefined(final String key)
    {
        return HELPER.isDefined(key);
    }

    /**
     * Get string with given name from resource bundle.
     */
    public static String getString(final String key)
    {
        return HELPER.getString(key);
    }

    /**
     * Get string with given name from resource bundle, optionally escaped for usage in MessageFormat.
     */
    public static String getString(final String key, final boolean escapeForMessageFormat)
    {
        return HELPER.getString(key, escapeForMessageFormat);
    }

    public static String format(final String key, final Object... arguments)
    {
        return HELPER.format(key, arguments);
    }

    /**
     * Get resource bundle for this plugin.
     */
    public static ResourceBundle getBundle()
    {
        return HELPER.getBundle();
    }
}
