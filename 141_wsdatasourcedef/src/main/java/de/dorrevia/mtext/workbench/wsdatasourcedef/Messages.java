/*
 * Returns localized strings from one resource bundle that is loaded once when the class is first
 * used, with the translate prefix removed by Localizator. A missing key does not throw; it comes
 * back as the key inside exclamation marks.
 */
package de.dorrevia.mtext.workbench.wsdatasourcedef;

import de.dorrevia.mtext.util.localization.Localizator;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

	private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.wsdatasourcedef.messages";//$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		try {
			return Localizator.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
		} catch (MissingResourceException e) {
			// For example, a missing key title returns !title!, which makes absent entries easy to
			// spot.
			return '!' + key + '!';
		}
	}

	public static String getString(String key, String[] parameters) {
		// The key is resolved first, so a parameter array fills {0}, {1} and so on in the
		// localized pattern.
		return MessageFormat.format(getString(key), (Object[]) parameters);
	}
}
