/*
 * Resolves message texts by key from the resource bundle named after this class for a locale and
 * fills placeholders with MessageFormat. A missing bundle or key yields the key between
 * exclamation marks, e.g. "!documentNotFound!", instead of an exception.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Hilfsklasse zur Ermittlung von Fehlermeldungen.
 *
 */
public class Messages {

    private Messages() {
    }

    public static String formatMessage(String messageId, Locale locale, Object... parameters) {
        String message = getMessage(messageId, locale);
        return MessageFormat.format(message, parameters);
    }

    public static String getMessage(String messageId, Locale locale) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(Messages.class.getName(), locale);
            return bundle.getString(messageId);
        } catch (MissingResourceException e) {
            return "!" + messageId + "!";
        }
    }

}
