package de.dorrevia.mtext.workbench.datamapping;

import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Class managing the resource bundle for the localizated strings
 * and provides access to resources like icons.
 */
public class Localizator {
	/** Resource bundle with translated strings and icon paths. */
	ResourceBundle mBundle;
	/** the class of the bundle. */
	private final Class<?> mBundleClass;


	/**
	 * Create localicator with the given bundle.
	 *
	 * @param bundle bundle containing the resources.
	 * @param bundleClass the class of the bundle.
	 */
	Localizator(ResourceBundle bundle, Class<?> bundleClass) {
		mBundle = bundle;
		mBundleClass = bundleClass;
	}


	/** hash map of already cached localizators. */
	private final static HashMap<String, Localizator> mCached = new HashMap<String, Localizator>();

	/** the suffix used for small icons which is added to the identifier formed using identifier and prefix. */
	public static final String ICON_SUFFIX = "_icon";

	/** the suffix used for large icons which is added to the identifier formed using identifier and prefix. */
	public static final String LARGE_ICON_SUFFIX = "_largeIcon";

	/** the suffix used for labels which is added to the identifier formed using identifier and prefix. */
	public static final String LABEL_SUFFIX = "_label";

	/** the suffix used for hint which is added to the identifier formed using identifier and prefix. */
	public static final String HINT_SUFFIX = "_hint";

	/** the suffix used for extra string which is added to the identifier formed using identifier and prefix. */
	public static final String EXTRA_SUFFIX = "_extra";

	/** the suffix used for a mnemonic key which is added to the identifier formed using identifier and prefix. */
	public static final String MNEMONIC_SUFFIX = "_mnemonic";

	/** the suffix used for a shortcut key which is added to the identifier formed using identifier and prefix. */
	public static final String SHORTCUT_SUFFIX = "_shortcut";

	/** the prefix used for all action typr elements. */
	public static final String ACTION_PREFIX = "ac_";

	/**
	 * Get the cached localicator instance for the given plugin components.
	 *
	 * @param className full qualified classname of translation class.
	 * @return the found or created localicator instance.
	 */
	public static Localizator getInstance(String className) {
		// One instance per class name. The bundle's locale is fixed when the instance is first
		// created, so later changes to the default locale don't affect cached instances.
		Localizator result = mCached.get(className);
		if (result == null) {
			Class<?> bundleClass = null;
			try {
				bundleClass = Localizator.class.getClassLoader().loadClass(className);
			} catch(ClassNotFoundException e) {
				// Rethrown as an Error, so callers need not declare the checked exception.
				throw new NoClassDefFoundError(e.getMessage());
			}

			// If getBundle throws MissingResourceException, nothing is cached and the next call
			// tries again.
			result = new Localizator(ResourceBundle.getBundle(className, Locale.getDefault()), bundleClass);
			mCached.put(className, result);
		}
		return result;
	}


	/**
	 * Get the icon path with the given identifier and suffix.
	 *
	 * @param id identifier that is expanded by the suffix and used as key in the bundle.
	 * @param suffix the suffix that is used to expand the id.
	 * @return icon path found in the bundle under the given id or null.
	 */
	private String getIconPath(String id, String suffix) {
		/* append the suffix unless the identifier already ends with it */
		if (!id.endsWith(suffix)) {
			id = id + suffix;
		}

		// A missing key yields null, which the icon getters pass on as a null descriptor.
		return getString(id, null, false);
	}

	/**
	 * Get the icon with the given identifier.
	 *
	 * @param id identifier that is expanded by the suffix and used as key in the bundle.
	 * @return the image descriptor of the icon or null.
	 */
	public ImageDescriptor getSmallIcon(String id) {
		String path = getIconPath(id, ICON_SUFFIX);
		if (path == null) {
			return null;
		}
		// The path is resolved relative to the bundle class, not the plugin root.
		return ImageDescriptor.createFromFile(mBundleClass, path);
	}

	/**
	 * Get the large icon with the given identifier.
	 *
	 * @param id identifier that is expanded by the suffix and used as key in the bundle.
	 * @return the image descriptor of the large icon or null.
	 */
	public ImageDescriptor getLargeIcon(String id) {
		String path = getIconPath(id, LARGE_ICON_SUFFIX);
		if (path == null) {
			return null;
		}
		return ImageDescriptor.createFromFile(mBundleClass, path);
	}

	/**
	 * Return the mnemonic key of the given resourceName. Mnemonic keys are suffixed by '_mnemonic'. The suffix is
	 * expected to be added to the given resource name.
	 *
	 * @param id resource name or key to qualify the mnemonic character for. The name is added with
	 * the suffix '_mnemnonic' to get the mnemonic character as resource.
	 * @return the mnemonic string.
	 */
	public String getMnemonicString(String id) {
		// Unlike the icon getters, the suffix is always appended, even if id already ends with it.
		return getString(id + MNEMONIC_SUFFIX, null, false);
	}

	/**
	 * Return the extra string of the given resourceName. Extra strings are suffixed by '_extra'. The suffix is
	 * expected to be added to the given resource name.
	 *
	 * @param id resource name or key to qualify the extra string for. The name is added with
	 * the suffix '_extra' to get the extra string identifier.
	 * @return the extra string.
	 */
	public String getExtraString(String id) {
		return getString(id + EXTRA_SUFFIX, null, false);
	}

	/**
	 * Return the shortcut string of the given resourceName. Shortcuts are suffixed by '_shortcut'. The suffix is
	 * added to the given resource name to get the resource string.
	 *
	 * @param id resource name or key to qualify the shortcut for. The name is added with
	 * the suffix '_shortcut' to get the shortcut string identifier.
	 * @return the shortcut string.
	 */
	public String getShortcutString(String id) {
		return getString(id + SHORTCUT_SUFFIX, null, false);
	}

	/**
	 * Get the mnemonic char of the given resource name.
	 *
	 * @param resourceName name of resource for whose text the first character is returned.
	 * @return the first character of the given resource or '\0' if the resource does not
	 * exist or does not contain a character.
	 */
	public char getMnemonicChar(String resourceName) {
		// resourceName is used as is, with no suffix. A missing key or an empty value gives the
		// char 0.
		String result = getString(resourceName, "", false);
		if (result != null && result.length() > 0) {
			return result.charAt(0);
		}
		return 0;
	}

	/**
	 * Get the label of the given resource id.
	 *
	 * @param id name of resource for whose label the string is returned.
	 * @return the string representing the label.
	 */
	public String getLabel(String id) {
		return getString(id + LABEL_SUFFIX, null, false);
	}

	/**
	 * Get the hint of the given resource id.
	 *
	 * @param id name of resource for whose hint the string is returned.
	 * @return the string representing the hint.
	 */
	public String getHint(String id) {
		return getString(id + HINT_SUFFIX, null, false);
	}

	/**
	 * Gets a string from the resource bundle. We don't want to crash because a key is missing
	 *
	 * @param id string id.
	 * @param defaultValue value to be returned as default.
	 * @param escapeForMessageFormat flag whether the string may be used with MessageFormat.
	 * @return  string
	 */
	private String getString(String id, String defaultValue, boolean escapeForMessageFormat) {
		try {
			// The translate prefix is stripped from every value. Only MissingResourceException
			// falls back to the default, so any other failure propagates.
			String result = de.dorrevia.mtext.util.localization.Localizator.stripTranslatePrefix(mBundle.getString(id));
			if (escapeForMessageFormat) {
				// Escaping applies only to values read from the bundle, never to the default
				// value.
				result = de.dorrevia.mtext.util.localization.Localizator.escapeForMessageFormat(result);
			}
			return result;
		} catch (MissingResourceException e) {
			return defaultValue;
		}
	}

	/**
	 * Gets a string from the resource bundle. We don't want to crash because a key is missing
	 * If the id is missing the id itself is returned.
	 *
	 * @param id string id.
	 * @return localized string or id itself.
	 */
	public String getString(String id) {
		// A missing key returns the id itself, so untranslated keys show up verbatim.
		return getString(id, id, false);
	}

	/**
	 * Formats a string from the resource bundle using the {@link MessageFormat}. We don't want to crash because a key is missing.
	 * If the key cannot be retrreived, the key itself is returned.
	 *
	 * @param id string id.
	 * @param params array of parameters (objects) that ar added to the string returned considering the translation.
	 * @return localized and formatted string or id.
	 */
	public String formatString(String id, Object [] params) {
		// When the key is missing, the id itself becomes the pattern and is passed to
		// MessageFormat unescaped.
		String formatString = getString(id, id, true);
		return MessageFormat.format(formatString, params);
	}

	/**
	 * Formats a string from the resource bundle using the {@link MessageFormat}. We don't want to crash because a key is missing.
	 * If the key cannot be retrreived, the key itself is returned.
	 *
	 * @param id string id.
	 * @param param parameter that is added to the string returned considering the translation.
	 * @return localized and formatted string or id.
	 */
	public String formatString(String id, Object param) {
		// A single null param is wrapped as one null argument and rendered as "null".
		return formatString(id, new Object [] {param});
	}

	/**
	 * Get resource url of file under given name (of file in plugin..)
	 *
	 * @param path
	 *            relative path of resource
	 * @return the resource found under the given path.
	 */
	public URL getResourceUrl(String path) {
		// Resolved relative to the bundle class first, then relative to the class of the loaded
		// bundle object.
		URL url = mBundleClass.getResource(path);
		if (url == null) {
			/* maybe it is a class from jar */
			url = mBundle.getClass().getResource(path);
		}
		return url;
	}

	/**
	 * Setup the given action using the proper defaults for the given element from
	 * bundle.
	 *
	 * @param id the id of the element for which the action is to be setup. Use the bundle's naming strategy
	 * to distinguis the different possible informations.
	 * @param action action to be associated with the button.
	 */
	public void setupAction(String id, IAction action) {
		String actionId = ACTION_PREFIX + id;
		// All keys share the "ac_" prefix. For example, id "save" reads "ac_save_label" for both
		// text and tooltip, "ac_save_hint" and "ac_save_icon". Missing keys set null.
		action.setText(getLabel(actionId));
		action.setToolTipText(getLabel(actionId));
		action.setDescription(getHint(actionId));
		action.setImageDescriptor(getSmallIcon(actionId));
	}
}
