// written from its callers
package de.dorrevia.mtext.workbench.markingdesigner;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.markingdesigner.messages"; //$NON-NLS-1$

    /**
     * Loaded once when the class initializes; if the bundle cannot be found, getBundle throws
     * MissingResourceException and the class fails to initialize, so no lookup here can work.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            // A key missing from the bundle comes back framed in exclamation marks, e.g. "title"
            // gives "!title!", so the gap shows in the UI instead of throwing.
            return '!' + key + '!';
        }
    }

    /**
     * A missing key formats as the marked key itself, and apostrophes in bundle texts follow
     * MessageFormat's quoting rules.
     */
    public static String format(String key, Object... parameters) {
        return MessageFormat.format(getString(key), parameters);
    }
}
