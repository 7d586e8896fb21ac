package de.dorrevia.mtext.workbench.datadictionary;

import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * A class that collects all methods needed to provide localized
 * elements for the user interface, such as icons and labels.
 * 
 */

public class Localizator {

	/**
	 * One Localizator per bundle name. It is created on first request and kept for the process
	 * lifetime.
	 */
	private static final HashMap<String, Localizator> mCached = new HashMap<String, Localizator>();

	/**
	 * Returns a Localizator for the given resourceName
	 * @param name Resource-Name with resource-bundle
	 * @return Localizator
	 */
	public static Localizator getInstance(String name) {
		Localizator result = mCached.get(name);
		if (result != null)
			return result;

		Class<?> bundleClass = null;
		try {
			// The name must be a loadable class as well as a bundle. A missing class is rethrown
			// as an Error, so callers need no checked handling.
			bundleClass = Localizator.class.getClassLoader().loadClass(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		
		// The bundle is resolved for the default locale of the first call. Because of the cache,
		// later locale changes are not seen.
		result = new Localizator(ResourceBundle.getBundle(name, Locale.getDefault()), bundleClass);
		mCached.put(name, result);
		return result;
	}

	public static final String ICON_SUFFIX = "_icon";
	public static final String LARGE_ICON_SUFFIX = "_largeIcon";
	public static final String LABEL_SUFFIX = "_label";
	public static final String HINT_SUFFIX = "_hint";
	public static final String EXTRA_SUFFIX = "_extra";
	public static final String MNEMONIC_SUFFIX = "_mnemonic";
	public static final String SHORTCUT_SUFFIX = "_shortcut";
	public static final String ACTION_PREFIX = "ac_";

	ResourceBundle mBundle;

	private final Class<?> mBundleClass;

	/**
	 * Creates the Localizator for the given ResourceBundle bundle
	 * @param bundle ResourceBundle
	 */
	Localizator(ResourceBundle bundle, Class<?> bundleClass) {
		mBundle = bundle;
		mBundleClass = bundleClass;
	}

	/**
	 * Returns the Icon-Path retrieved from the Resources
	 * @param id Id base name
	 * @param suffix Icon Suffix 
	 * @return String path to Icon
	 */
	private String getIconPath(String id, String suffix) {
		// The suffix is appended only when missing, so "A" and "A_icon" both look up "A_icon".
		if (!id.endsWith(suffix))
			id = id + suffix;
		return getString(id, null, false);
	}

	/**
	 * Returns the small Icon for the id from the resources
	 * @param id Id of the icon
	 * @return ImageDescriptor for the loaded icon
	 */
	public ImageDescriptor getSmallIcon(String id) {
		String path = getIconPath(id, ICON_SUFFIX);
		// A missing key yields null here, because getIconPath passes null as the default.
		if (path == null)
			return null;

		return ImageDescriptor.createFromFile(mBundleClass, path);
	}

	/**
	 * Returns the large Icon for the id from the resources
	 * @param id Id of the icon
	 * @return ImageDescriptor for the loaded icon
	 */
	public ImageDescriptor getLargeIcon(String id) {
		String path = getIconPath(id, LARGE_ICON_SUFFIX);
		if (path == null)
			return null;

		return ImageDescriptor.createFromFile(mBundleClass, path);
	}
	
	/**
	 * Returns the mnemonic string for the id
	 * 
	 * @param id String
	 * @return String
	 */
	public String getMnemonicString(String id) {
		return getString(id + MNEMONIC_SUFFIX, null, false);
	}

	/**
	 * Returns an extra string
	 * @param id String
	 * @return String
	 */
	public String getExtraString(String id) {
		return getString(id + EXTRA_SUFFIX, null, false);
	}
	
	public String getShortcutString(String id) {
		return getString(id + SHORTCUT_SUFFIX, null, false);
	}

	/**
	 * Returns the mnemonic char from the resource for the given resource name.
	 * @param resourceName
	 *            Name of the resource
	 * @return char mnemonic char
	 */
	public char getMnemonicChar(String resourceName) {
		// The default "" makes a missing or empty entry return '\0'.
		String result = getString(resourceName, "", false); //$NON-NLS-1$

		if ((result != null) && (result.length() > 0))
			return result.charAt(0);

		return '\0';
	}

	/**
	 * Returns the Label string for the id
	 * @param id String
	 * @return String
	 */
	public String getLabel(String id) {
		return getString(id + LABEL_SUFFIX, null, false);
	}

	/**
	 * Returns the hint string for the id
	 * @param id String
	 * @return String
	 */
	public String getHint(String id) {
		return getString(id + HINT_SUFFIX, null, false);
	}

	/**
	 * Returns the String for the id with the translate prefix stripped, optionally
	 * escaped for MessageFormat, or defaultValue if the id is missing
	 * 
	 * @param id String
	 * @param defaultValue String
	 * @param escapeForMessageFormat boolean
	 * @return String
	 */
	private String getString(String id, String defaultValue,
			boolean escapeForMessageFormat) {
		try {
			// The translate prefix is stripped before any escaping.
			String result = de.dorrevia.mtext.util.localization.Localizator.stripTranslatePrefix(mBundle.getString(id));
			if (escapeForMessageFormat)
				result = de.dorrevia.mtext.util.localization.Localizator.escapeForMessageFormat(result);
			return result;
		} catch (MissingResourceException usedefault) {
			return defaultValue;
		}
	}

	/**
	 * Returns the string for the id or id if no string is available
	 * @param id String
	 * @return String
	 */
	public String getString(String id) {
		// Falls back to the id itself, so a missing key still gives visible text.
		return getString(id, id, false);
	}

	/**
	 * Returns formatted string for the id with the given parameters. The string
	 * in the resources is escaped for message format before formatting.
	 * 
	 * @param id String
	 * @param params Object[]
	 * @return String
	 */
	public String formatString(String id, Object... params) {
		// The entry is escaped before MessageFormat runs. A missing id is formatted itself.
		return MessageFormat.format(getString(id, id, true), params);
	}

	/**
	 * Same as formatString(id, new Object[] {param});
	 * 
	 * @param id String
	 * @param param Object
	 * @return String
	 */
	public String formatString(String id, Object param) {
		return formatString(id, new Object[] { param });
	}

	/**
	 * Returns an URL to a resource that refers to a file in the resources-path
	 * 
	 * For example: /de/dorrevia/desktop/bindings/name.gif
	 * 
	 * @param path String
	 * @return URL
	 */
	public URL getResourceUrl(String path) {
		// First looks relative to the bundle class, then relative to the ResourceBundle's own
		// class.
		URL url = mBundleClass.getResource(path);
		if (url == null)
			url = mBundle.getClass().getResource(path);
		return url;
	}

	/**
	 * Prepare the given action with the same ids as the component with id ...
	 * 
	 * @param id
	 * @param action
	 */
	public void setupAction(String id, IAction action) {
		// For id "X" this reads "ac_X_label", "ac_X_hint" and "ac_X_icon". The label also serves
		// as tooltip. Missing entries give null values.
		String actionId = ACTION_PREFIX + id;
		action.setText(getLabel(actionId));
		action.setToolTipText(getLabel(actionId));
		action.setDescription(getHint(actionId));
		action.setImageDescriptor(getSmallIcon(actionId));
	}
	
}
