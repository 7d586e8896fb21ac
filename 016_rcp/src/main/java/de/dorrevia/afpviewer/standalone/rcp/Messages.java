package de.dorrevia.afpviewer.standalone.rcp;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the standalone AFP viewer from the bundle "messages.properties" beside this class.
 */
public class Messages
{
    private static final String BUNDLE_NAME = "de.dorrevia.afpviewer.standalone.rcp.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages()
    {
    }

    public static String getString(String key)
    {
        try
        {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e)
        {
            // A missing key shows as "!key!", so the absent text is seen in the UI.
            return '!' + key + '!';
        }
    }

    public static String format(String key, Object... arguments)
    {
        return MessageFormat.format(getString(key), arguments);
    }
}
