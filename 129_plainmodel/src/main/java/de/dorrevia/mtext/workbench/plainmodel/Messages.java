/*
 * Looks up the plugin's user-facing strings in a resource bundle that is loaded once, when the
 * class is initialized. getString runs the bundle text through Localizator.stripTranslatePrefix.
 * The two-argument variant can also pass the text through Localizator.escapeForMessageFormat, and
 * format uses that escaped text as the MessageFormat pattern.
 */
package de.dorrevia.mtext.workbench.plainmodel;

import de.dorrevia.mtext.util.localization.Localizator;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{

//--------------------------------------------------------------------------------------------------
// Class fields
//--------------------------------------------------------------------------------------------------

    private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.plainmodel.messages";

    /**
     * ResourceBundle.getBundle throws MissingResourceException if the bundle itself cannot be
     * found, so a missing bundle makes class initialization fail instead of affecting single
     * lookups.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

//--------------------------------------------------------------------------------------------------
// Constructors
//--------------------------------------------------------------------------------------------------

    private Messages()
    {
    }

//--------------------------------------------------------------------------------------------------
// Class methods
//--------------------------------------------------------------------------------------------------

    public static String getString(String key)
    {
        try
        {
            return Localizator.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
        }
        catch (MissingResourceException e)
        {
            // A missing key yields its name framed by exclamation marks, e.g. "!Foo.BAR!", so the
            // gap shows up in the returned text instead of failing the caller.
            return '!' + key + '!';
        }
    }

    /**
     * Returns the message for the specified key. If escapeForMessageFormat is set to true, a message format escaping is
     * applied to the retrieved message.
     */
    public static String getString(String key, boolean escapeForMessageFormat)
    {
        String result = getString(key);
        if (escapeForMessageFormat)
            result = Localizator.escapeForMessageFormat(result);
        return result;
    }

    public static String format(String key, Object ... parameters)
    {
        // Escaping is always requested before MessageFormat substitutes the parameters, so even
        // the "!key!" fallback goes through both steps.
        return MessageFormat.format(getString(key, true), parameters);
    }

}
