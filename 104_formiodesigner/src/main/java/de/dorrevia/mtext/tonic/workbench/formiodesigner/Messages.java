package de.dorrevia.mtext.tonic.workbench.formiodesigner;

import de.dorrevia.mtext.workbench.common.MessageHelper;

import java.util.ResourceBundle;

/**
 * Message definitions for FormIODesigner plugin.
 */
public class Messages
{
    /**
     * Constructor
     */
    private Messages()
    {
    }

    /**
     * Test, if a given key is defined in the message bundle
     * 
     * @param key The key to test
     * @return <code>true</code> if the key is defined
     */
    public static boolean isDefined(String key)
    {
        return HELPER.isDefined(key);
    }

    /**
     * Returns the message for the specified key.
     * 
     * @param key
     *            The key
     * @return The message
     */
    public static String getString(String key)
    {
        return HELPER.getString(key);
    }

    /**
     * Returns the message for the specified key and escape single quotes by a
     * leading quote (for use with MessageFormat).
     * 
     * @param key
     *            The key
     * @param quoteSingleQuotes
     *            if <code>true</code>, single quotes are escaped
     * @return The message
     */
    public static String getString(String key, boolean quoteSingleQuotes)
    {
        // Pass true when the text is used as a MessageFormat pattern, because there a lone single
        // quote starts a quoted section and hides the following placeholders.
        return HELPER.getString(key, quoteSingleQuotes);
    }

    /**
     * Format a message using a message id.
     * 
     * @param msgId The message id to load
     * @param args The message parameters
     * @return The formatted message
     */
    public static String format(String msgId, Object... args)
    {
        return HELPER.format(msgId, args);
    }

    /**
     * Get the resource bundle of the Messages
     * @return the resource bundle
     */
    public static ResourceBundle getBundle()
    {
        return HELPER.getBundle();
    }

    /**
     * Base name for the messages properties files in this package, with locale variants resolved
     * by ResourceBundle.
     */
    private static final String BUNDLE_NAME = "de.dorrevia.mtext.tonic.workbench.formiodesigner.messages"; //$NON-NLS-1$
    
    /**
     * Loaded once when the class initializes; if the bundle cannot be found,
     * ResourceBundle.getBundle throws MissingResourceException and no Messages method can be used.
     */
    private static final MessageHelper HELPER = 
        new MessageHelper(ResourceBundle.getBundle(BUNDLE_NAME));
}
