package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.model.Localizator;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
    private static final String BUNDLE_NAME = "de.dorrevia.mtext.editor.device.swing.messages";

    private Messages()
    {
    }

    /**
     * Looks the key up in the bundle of the current locale; a missing bundle or key yields the
     * key wrapped in '!', for example "!title!".
     */
    public static String getString(final String key)
    {
        try {
            final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, Localizator.getLocale());
            return bundle.getString(key);
        } catch (final MissingResourceException e) {
            return '!' + key + '!';
        }
    }
}
