/*
 * Looks up localized texts in one resource bundle for the locale the Localizator reports, and
 * returns the key wrapped in exclamation marks when the bundle or key is missing.
 */
package de.dorrevia.mtext.tonic.format;

import de.dorrevia.mtext.editor.model.Localizator;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
    private static final String BUNDLE_NAME = "de.dorrevia.mtext.tonic.format.messages";

    private Messages()
    {
    }

    public static String getString(final String key)
    {
        try {
            // The bundle is requested on every call, so a change of locale applies to the next
            // lookup.
            final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, Localizator.getLocale());
            return bundle.getString(key);
        } catch (final MissingResourceException e) {
            // A missing key "title" comes back as "!title!", which keeps gaps visible instead of
            // throwing.
            return '!' + key + '!';
        }
    }
}
