package de.dorrevia.mtext.tonic.multilingual;

import de.dorrevia.mtext.editor.model.Localizator;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the multilingual tool, looked up for the current Localizator locale.
 */
public class Messages
{
    private static final String BUNDLE_NAME = "de.dorrevia.mtext.tonic.multilingual.messages"; //$NON-NLS-1$

    private Messages()
    {
    }

    /**
     * Returns the text of the key; a missing bundle or key gives "!key!".
     */
    public static String getString(String key)
    {
        try
        {
            return ResourceBundle.getBundle(BUNDLE_NAME, Localizator.getLocale()).getString(key);
        }
        catch (MissingResourceException e)
        {
            return '!' + key + '!';
        }
    }
}
