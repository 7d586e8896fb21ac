package de.dorrevia.mtext.workbench.forms;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Convenience class that reads localised messages from a resource bundle.
 */
public class Messages {

	private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.forms.messages";

	/**
	 * Loaded during static initialisation, so a missing bundle makes the first use of Messages
	 * fail with ExceptionInInitializerError.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE =
		ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * Gets the string with the given key, read from the designated resource bundle. 
	 */
	public static String getString(String key) {
		try {
			return de.dorrevia.mtext.util.localization.Localizator.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
		} catch (MissingResourceException e) {
			// A missing key yields, for example, "!foo!", which makes the gap visible in the UI
			// instead of throwing.
			return '!' + key + '!';
		}
	}

	/**
	 * Gets the string with the given key, read from the designated resource bundle and
	 * optionally escapes it so it can be passed to {@link MessageFormat} methods, especially
	 * {@link MessageFormat#format(String, Object[])}. 
	 */
	public static String getString(String key, boolean escapeForMessageFormat) {
		String result = getString(key);
		if (escapeForMessageFormat) {
			// Runs after the fallback, so a "!key!" placeholder is escaped too.
			result = de.dorrevia.mtext.util.localization.Localizator.escapeForMessageFormat(result);
		}
		return result;
	}

	/**
	 * Formats the localised string with the given key, whose contents are interpreted as
	 * {@link MessageFormat} pattern, with the given parameters.
	 * 
	 * @param key key of the resource entry to format
	 * @param parameters parameters to fill in in the pattern, may be <code>null</code>  
	 * @return the formatted string
	 */
	public static String format(String key, Object... parameters) {
		// The pattern is escaped before formatting, so the stored text is treated as MessageFormat
		// input only after that escaping.
		return MessageFormat.format(getString(key, true), parameters);
	}
	
	/**
	 * Helper that creates and returns an image descriptor for the specified file, relative to the
	 * path of this class (e.g. 'icons/sample.gif').
	 * 
	 * @param imageFilePath the local file name of the image resource to create an image descriptor
	 *            for
	 * @return the image descriptor for the given file
	 */
	public static ImageDescriptor getImageDescriptor(String imageFilePath) {
		// The path is relative to this class's package, not the plugin root.
		return ImageDescriptor.createFromFile(Messages.class, imageFilePath);
	}

}
