package de.dorrevia.editor.xml.mtext;

import de.dorrevia.mtext.util.localization.Localizator;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Utility class providing localized messages.
 */
public class Messages {
	private static final String BUNDLE_NAME = "de.dorrevia.editor.xml.mtext.messages"; //$NON-NLS-1$

	/**
	 * The bundle is loaded once when the class is initialized. If it is missing, initialization
	 * fails and every use of this class fails with it.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * Returns the message with the given <code>key</code>.
	 * @param key message to find.
	 * @return found message or the key <code>!key!</code> if there is no message for the given key.
	 */
	public static String getString(String key) {
		try {
			// The translate prefix is stripped from the stored text before it is returned.
			return Localizator.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
		} catch (MissingResourceException e) {
			// A missing key never throws. It comes back wrapped, e.g. "foo" gives "!foo!".
			return '!' + key + '!';
		}
	}

	/**
	 * Returns the message with the given <code>key</code> and escapes metacharacter of class {@link MessageFormat},
	 * if requested.
	 * @param key message to find.
	 * @param escapeForMessageFormat tells if metacharacters should be escaped or not.
	 * @return found message. If <code>escapeForMessageFormat</code> is <code>true</code>, all metacharacters of class
	 *   {@link MessageFormat} are escaped.
	 */
	public static String getString(String key, boolean escapeForMessageFormat) {
		String result = getString(key);
		if (escapeForMessageFormat) {
			result = Localizator.escapeForMessageFormat(result);
		}
		return result;
	}

	/**
	 * Returns the formatted message with the given <code>key</code>.<br>
	 * <br>
	 * Message will be formatted like defined in {@link MessageFormat}.<br>
	 * Invocations are calling {@link MessageFormat#format(String, Object...)} with the message found
	 * for the given <code>key</code>.
	 * @param key message to find. See {@link MessageFormat} for possible content of messages.
	 * @param parameters Array of objects to be formatted and substituted.
	 * @return formatted message.
	 */
	public static String format(String key, Object... parameters) {
		// metacharacters of pattern must be escaped before formatting
		return MessageFormat.format(getString(key, true), parameters);
	}

    public static ImageDescriptor getImageDescriptor(String imageFilePath) {
        // The path is resolved relative to this class, not to the calling class.
        return  ImageDescriptor.createFromFile(Messages.class, imageFilePath);
    }

}
