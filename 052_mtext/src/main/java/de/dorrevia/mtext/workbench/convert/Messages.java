package de.dorrevia.mtext.workbench.convert;

import de.dorrevia.mtext.util.localization.Localizator;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

public class Messages {

    private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.convert.messages"; //$NON-NLS-1$

    /**
     * The bundle is loaded once when the class initializes; if it cannot be found, the class fails
     * to load instead of falling back per key.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages() {
    }

    public static String getString(String key) {
        try {
            return Localizator.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
        } catch (MissingResourceException e) {
            // A missing key does not throw: the key comes back wrapped in exclamation marks, e.g.
            // "TITLE" becomes "!TITLE!", so the gap is visible in the UI.
            return '!' + key + '!';
        }
    }
    
    /**
     * Returns the string from the resource bundle localized to the current locale. Optionally escapes
     * quoting characters for usage in a {@link MessageFormat}.
     */
    public static String getString(String key, boolean escapeForMessageFormat) {
        String result = getString(key);
        if (escapeForMessageFormat) {
            result = Localizator.escapeForMessageFormat(result);
        }
        return result;
    }
    
    /**
     * Formats the string from the resource bundle localized to the current locale using
     * {@link MessageFormat}.
     */
    public static String formatString(String key, Object... parameters) {
        // The text is escaped before formatting so that quote characters in the translation
        // survive MessageFormat.
        return MessageFormat.format(getString(key, true), parameters);
    }
    
    /**
     * Returns a descriptor of an image file located relative to this class.
     */
    public static ImageDescriptor getImageDescriptor(String imageFilePath) {
        return ImageDescriptor.createFromFile(Messages.class, imageFilePath);
    }
}
