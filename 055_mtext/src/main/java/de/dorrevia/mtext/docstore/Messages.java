package de.dorrevia.mtext.docstore;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the document store from the bundle "messages.properties" of this package.
 */
public class Messages
{
    private static final String BUNDLE_NAME = "de.dorrevia.mtext.docstore.messages"; //$NON-NLS-1$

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
            return '!' + key + '!';
        }
    }
}
