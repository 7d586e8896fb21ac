/*
 * Looks up UI strings in one resource bundle, which is loaded once when the class initializes.
 * Each value that is found is passed through Localizator.stripTranslatePrefix before it is
 * returned.
 */
package de.dorrevia.mtext.workbench.watermark;

import de.dorrevia.mtext.util.localization.Localizator;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

//------------------------------------------------------------------------------

public class Messages
{
    private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.watermark.messages"; //$NON-NLS-1$
    /**
     * The bundle is loaded eagerly, so a missing bundle makes class initialization fail, not a
     * single getString call.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    //--------------------------------------------------------------------------

    private Messages ()
    {
        // private constructor
    }

    //--------------------------------------------------------------------------

    public static String getString (String key)
    {
        try
        {
            return Localizator.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
        }
        catch (MissingResourceException e)
        {
            // A missing key does not throw; it comes back marked, e.g. "Foo" becomes "!Foo!", so
            // the gap shows up in the UI.
            return '!' + key + '!';
        }
    }

    //--------------------------------------------------------------------------

}
