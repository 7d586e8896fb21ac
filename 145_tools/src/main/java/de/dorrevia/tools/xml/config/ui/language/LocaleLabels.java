/*
 * Looks up UI label text in a resource bundle named by BUNDLE_NAME, loaded once when the class
 * initializes. Each lookup passes the text through Localizator.stripTranslatePrefix. The text can
 * also be escaped for MessageFormat, which format does before filling in its parameters.
 */
package de.dorrevia.tools.xml.config.ui.language;

import de.dorrevia.mtext.util.localization.Localizator;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocaleLabels {
    /**
     * Lower-cased fully qualified class name, e.g.
     * "de.dorrevia.tools.xml.config.ui.language.localelabels", so the properties file must be named
     * in lower case.
     */
    static final String BUNDLE_NAME = LocaleLabels.class.getName().toLowerCase();
    /**
     * A static initializer, so if no bundle matches BUNDLE_NAME, getBundle throws and the class
     * fails to load.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private LocaleLabels() {
    }

    public static String getString(String key) {
        try {
            return Localizator.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
        } catch (MissingResourceException e) {
            // A missing key yields null rather than an exception.
            return null;
        }
    }

    public static String getString(String key, boolean escapeForMessageFormat) {
        String result = getString(key);
        if (escapeForMessageFormat) {
            result = Localizator.escapeForMessageFormat(result);
        }

        return result;
    }

    public static String format(String key, Object... parameters) {
        return MessageFormat.format(getString(key, true), parameters);
    }
}
