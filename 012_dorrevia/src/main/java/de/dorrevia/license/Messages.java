/*
 * Looks up user-facing text by key in the de.dorrevia.license.messages resource bundle, loaded
 * once when the class initializes, and strips the marker from entries not yet translated.
 */
package de.dorrevia.license;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final String BUNDLE_NAME = "de.dorrevia.license.messages"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        try {
            String result = RESOURCE_BUNDLE.getString(key);
            // Strip the marker of entries still waiting for translation.
            if (result.startsWith("TRANSLATE: ")) {
                result = result.substring("TRANSLATE: ".length());
            }
            return result;
        }
        catch (MissingResourceException e) {
            // A missing key yields the key between exclamation marks, such as !title!, instead of
            // an exception.
            return '!' + key + '!';
        }
    }
}
