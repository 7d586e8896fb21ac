/*
 * Looks up the viewer's localized strings in one resource bundle, loaded when the class
 * initializes, with optional escaping and MessageFormat substitution.
 */
package de.dorrevia.mtext.mfdviewer;

import de.dorrevia.mtext.util.localization.Localizator;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

        private static final String BUNDLE_NAME = "de.dorrevia.mtext.mfdviewer.messages"; //$NON-NLS-1$

        private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

        private Messages() {
        }

        public static String getString(String key) {
                try {
                        // A missing key yields the key between exclamation marks, so key "X"
                        // returns "!X!" instead of throwing.
                        return Localizator.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
                } catch (final MissingResourceException e) {
                        return '!' + key + '!';
                }
        }

        public static String getString(String key, boolean escapeForMessageFormat) {
                String result = getString(key);
                if (escapeForMessageFormat)
                        result = Localizator.escapeForMessageFormat(result);
                return result;
        }

        public static String formatString(String key, Object... parameters) {
                // Passes true so the looked-up text goes through escapeForMessageFormat before
                // MessageFormat fills in the parameters.
                return MessageFormat.format(getString(key, true), parameters);
        }

}
