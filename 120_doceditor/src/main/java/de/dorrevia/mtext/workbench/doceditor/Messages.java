package de.dorrevia.mtext.workbench.doceditor;

import de.dorrevia.mtext.util.localization.Localizator;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Utility class to access messages from {@code message_xx.properties}.
 */
public class Messages {
	private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.doceditor.messages"; //$NON-NLS-1$

	/**
	 * The bundle is loaded during class initialization, so a missing bundle makes every use of
	 * this class fail.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * Returns the localized message for the specified key.
	 * @param key the resource key
	 * @return the value or "!" key "!" if no such resource exists
	 */
	public static String getString(String key) {
		try {
			return Localizator.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
		} catch (MissingResourceException e) {
			// A missing key is returned as "!key!" instead of throwing, so untranslated texts show
			// up in the UI.
			return '!' + key + '!';
		}
	}

	/**
	 * Returns the localized message for the specified key.
	 * @param key the resource key
	 * @param escapeForMessageFormat {@code true} if the message should be passed through {@link MessageFormat} and therefore
	 * any single quote should be replaced by double quotes
	 * @return the value or "!" key "!" if no such resource exists
	 */
	public static String getString(String key, boolean escapeForMessageFormat) {
		String string = getString(key);
		if( escapeForMessageFormat ) {
			// Escaping runs on the text after the translate prefix has been stripped.
			string = Localizator.escapeForMessageFormat(string);
		}
		return string;
	}

	/**
	 * Formats the specified message.
	 * @param key the resource key
	 * @param parameters parameter used to format the message
	 * @return the formatted message
	 */
	public static String formatString(String key, Object... parameters) {
		// The text is always escaped first, so a literal single quote in a resource is printed
		// instead of starting a quoted section.
		return MessageFormat.format(getString(key, true), parameters);
	}
	
	/** 
	 * Returns an ImageDescriptor built from an image file.
	 * @param imageFilePath the image filepath relative to the images directory
	 * @return the created image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String imageFilePath) {
		// The path is resolved relative to this class's package.
		return ImageDescriptor.createFromFile(Messages.class, imageFilePath);
	}
}
