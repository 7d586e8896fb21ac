/*
 * Loads the plugin's message bundle once, when the class is loaded, and returns localized strings
 * with the translate prefix stripped. format runs the text through Localizator's MessageFormat
 * escaping before filling in its parameters.
 */
package de.dorrevia.mtext.workbench.spell;

import de.dorrevia.mtext.util.localization.Localizator;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

//
// Helper-class for accessing the localized spellcheck messages.
//
public class Messages {

    private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.spell.messages";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {}

    public static String getString(String key) {
        try {
            return Localizator.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
        }
        catch (MissingResourceException e) {
            // A missing key yields the key wrapped in exclamation marks, e.g. "!ABC!", instead of
            // an exception.
            return '!' + key + '!';
        }
    }
    
    public static String getString(String key, boolean escapeForMessageFormat) {
        String result = getString(key);
        if (escapeForMessageFormat) {
            result = Localizator.escapeForMessageFormat(result);
        }
        return result;
    }
    
    public static String format(String key, Object...parameters) {
        // Passes true so that the translated text is escaped before MessageFormat parses it.
        return MessageFormat.format(getString(key, true), parameters);
    }
    
}
