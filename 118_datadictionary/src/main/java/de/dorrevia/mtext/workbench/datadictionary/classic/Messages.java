package de.dorrevia.mtext.workbench.datadictionary.classic;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Helper class for localized messages.
 *
 */
public class Messages {
	private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.datadictionary.classic.messages";

	/**
	 * Loaded once, at class initialization. If the bundle is missing, the first use of Messages
	 * fails.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
			.getBundle(BUNDLE_NAME);
	
	private Messages() {
	}

	public static String getString(String key) {
		try {
			return de.dorrevia.mtext.util.localization.Localizator.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
		} catch (MissingResourceException e) {
			// A missing key shows up as "!key!", so gaps are visible in the UI instead of failing.
			return '!' + key + '!';
		}
	}

	public static String getString(String key, boolean escapeForMessageFormat) {
		String result = getString(key);
		if (escapeForMessageFormat) {
			result = de.dorrevia.mtext.util.localization.Localizator.escapeForMessageFormat(result);
		}
		return result;
	}
	
	public static String format(String key, Object... parameters) {
		// Always escaped before formatting, so the bundle text must not carry its own
		// MessageFormat quoting.
		return MessageFormat.format(getString(key, true), parameters);
	}
	
	/**
	 * Returns the image descriptors for the specified image file path.
	 * @param imageFilePath The path of the image file of the icon within the jar.
	 * @return the image descriptors for the image with the specified file path.
	 */
	public static ImageDescriptor getImageDescriptor(String imageFilePath) {
		return ImageDescriptor.createFromFile(Messages.class, imageFilePath);
	}
}
