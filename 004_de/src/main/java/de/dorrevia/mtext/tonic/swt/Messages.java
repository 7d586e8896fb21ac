/*
 * Returns localized strings from one resource bundle, calling getBundle on every lookup with
 * Localizator's current locale.
 */
package de.dorrevia.mtext.tonic.swt;

import de.dorrevia.mtext.editor.model.Localizator;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
    /*--------------------------------------------------------------------------
    *  constants
    *------------------------------------------------------------------------*/

    private static final String BUNDLE_NAME = "de.dorrevia.mtext.tonic.swt.messages";

    /*--------------------------------------------------------------------------
    *  constructor
    *------------------------------------------------------------------------*/

    private Messages()
    {
    }

    /*--------------------------------------------------------------------------
    *  methods
    *------------------------------------------------------------------------*/

    public static String getString(String key)
    {
        try
        {
            ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, Localizator.getLocale());
            String result = bundle.getString(key);
            // A value carrying the "TRANSLATE: " prefix is returned without it; for example,
            // "TRANSLATE: Open" becomes "Open".
            if (result.startsWith("TRANSLATE: "))
            {
                result = result.substring("TRANSLATE: ".length());
            }
            return result;
        }
        catch (MissingResourceException e)
        {
            // A missing bundle or key returns the key between exclamation marks instead of
            // throwing; for example, "title" gives "!title!".
            return '!' + key + '!';
        }
    }
}
