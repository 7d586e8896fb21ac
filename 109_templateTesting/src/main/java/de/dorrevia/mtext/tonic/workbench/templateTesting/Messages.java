package de.dorrevia.mtext.tonic.workbench.templateTesting;

import de.dorrevia.mtext.workbench.common.MessageHelper;

import java.util.ResourceBundle;

/**
 * <p>A wrapper class for UI messages.<br>
 * This class uses a class shared between actual workbench plugins.</p>
 */
public class Messages
{
    /**
     * Built once when the class loads, from the bundle named below.
     */
    private static final MessageHelper HELPER;

    /**
     * This is a classpath base name, so locale variants are looked up next to it by the usual
     * ResourceBundle suffix rules.
     */
    private static final String BUNDLE_NAME = "de.dorrevia.mtext.tonic.workbench.templateTesting.messages";

    static
    {
        // If the bundle is missing, this throws during class initialization, and every static
        // method of this class then fails.
        HELPER = new MessageHelper(ResourceBundle.getBundle(BUNDLE_NAME));
    }

    /**
     * Only static helpers, so no instances.
     */
    private Messages()
    {
        // Default private constructor
    }

    /**
     * Lets callers check that a key exists before reading it.
     */
    public static boolean isDefined(String key)
    {
        return HELPER.isDefined(key);
    }

    /**
     * See {@link MessageHelper#getString(String)}.
     */
    public static String getString(String key)
    {
        return HELPER.getString(key);
    }

    /**
     * See {@link MessageHelper#getString(String, boolean)}.
     * @param escapeForMessageFormat If true, the content of the messages will be properly escaped for use by
     *                                java.text.MessageFormat.format(String, Object[]).
     */
    public static String getString(String key, boolean escapeForMessageFormat)
    {
        return HELPER.getString(key, escapeForMessageFormat);
    }

    /**
     * Returns the string message identified by messageKey and formats it with the given parameters.
     * The result will be created by java.text.MessageFormat.
     * @param messageKey The name of the message key from messages.properties.
     * @param parameters Parameters to substitute message formatting placeholders like {@code {0}}, etc.
     * @return The later formatted message.
     */
    public static String format(String messageKey, Object... parameters)
    {
        return HELPER.format(messageKey, parameters);
    }

    public static ResourceBundle getBundle()
    {
        return HELPER.getBundle();
    }
}
