/*
 * Wraps a ResourceBundle together with the class it was loaded by, one cached instance per bundle
 * name, and turns ids plus fixed suffixes into lookups of labels, hints, mnemonics, shortcuts and
 * icon paths. Every lookup goes through the private getString, which strips the translate prefix
 * and returns a caller-chosen default when the key is missing. Icon paths are resolved relative to
 * the bundle class, and setupAction fills an action from keys carrying the "ac_" prefix.
 */
package de.dorrevia.mtext.workbench.datadictionary.classic;

import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Wrapper for ResourceBundle.
 * 
 */
public class Localizator {
	ResourceBundle mBundle;
	private final Class<?> mBundleClass;
	
	Localizator(ResourceBundle bundle, Class<?> bundleClass) {
		mBundle = bundle;
		mBundleClass = bundleClass;
	}
	
	/**
	 * The first getInstance call for a name loads the class and bundle; later calls for the same
	 * name return that same instance.
	 */
	private static final HashMap<String, Localizator> mCached = new HashMap<String, Localizator>();
	
	public static Localizator getInstance(String name) {
		Localizator result = mCached.get(name);
		if (result == null) {
			Class<?> bundleClass = null;
			try {
				// The name must be a class visible to this class's loader, such as PluginResource;
				// a ClassNotFoundException is rethrown as NoClassDefFoundError.
				bundleClass = Localizator.class.getClassLoader().loadClass(name);
			} 
			catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			result = new Localizator(ResourceBundle.getBundle(name, Locale.getDefault()), bundleClass);
			mCached.put(name, result);
		}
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
	
	/**
	 * The suffix is appended only when absent, so both "VARIABLE_ICON" and "VARIABLE_ICON_icon"
	 * read key "VARIABLE_ICON_icon"; a missing key yields null, which the icon getters pass on as
	 * a null descriptor.
	 */
	private String getIconPath(String id, String suffix) {
		if (!id.endsWith(suffix)) {
			id += suffix;
		}
		return getString(id, null, false);
	}
	
	public ImageDescriptor getSmallIcon(String id) {
		String path = getIconPath(id, ICON_SUFFIX);
		if (path == null) {
			return null;
		}
		return ImageDescriptor.createFromFile(mBundleClass, path);
	}
	
	public ImageDescriptor getLargeIcon(String id) {
		String path = getIconPath(id, LARGE_ICON_SUFFIX);
		if (path == null) {
			return null;
		}
		return ImageDescriptor.createFromFile(mBundleClass, path);
	}
	
	public String getMnemonicString(String id) {
		return getString(id + MNEMONIC_SUFFIX, null, false);
	}
	
    public String getExtraString(String id) {
        return getString(id + EXTRA_SUFFIX, null, false);
    }
    
    public String getShortcutString(String id) {
        return getString(id + SHORTCUT_SUFFIX, null, false);
    }
	
	public char getMnemonicChar(String resourceName) {
		// The default is "" here, so a missing key ends in the zero character rather than an
		// exception.
		String result = getString(resourceName, "", false);
		if (result != null && result.length() > 0) {
			return result.charAt(0);
		}
		return 0;
	}

	public String getLabel(String id) {
		return getString(id + LABEL_SUFFIX, null, false);
	}

	public String getHint(String id) {
		return getString(id + HINT_SUFFIX, null, false);
	}

	/**
	 * Only formatString asks for escaping; all other public getters pass false and get the
	 * stripped text unchanged.
	 */
	private String getString(String id, String defaultValue, boolean escapeForMessageFormat) {
		try {
			String result = de.dorrevia.mtext.util.localization.Localizator.stripTranslatePrefix(mBundle.getString(id));
			if (escapeForMessageFormat) {
				result = de.dorrevia.mtext.util.localization.Localizator.escapeForMessageFormat(result);
			}
			return result;
		}
		catch (MissingResourceException e) {
			return defaultValue;
		}
	}

	/**
	 * Falls back to the id itself, so a missing key shows up as its raw key in the UI instead of
	 * null.
	 */
	public String getString(String id) {
		return getString(id, id, false);
	}
	
	public String formatString(String id, Object[] params) {
		// Passes true so the looked-up text is run through the shared escape utility before
		// MessageFormat substitutes the parameters; a missing key formats the id.
		return MessageFormat.format(getString(id, id, true), params);
	}

	public String formatString(String id, Object param) {
		return formatString(id, new Object[] { param });
	}
	
	public URL getResourceUrl(String path) {
		// Looks beside the bundle class first, then beside the class of the loaded bundle object.
		URL url = mBundleClass.getResource(path);
		if (url == null) {
			url = mBundle.getClass().getResource(path);
		}
		return url;
	}

	public void setupAction(String id, IAction action) {
		// The prefix is added here, so callers pass the bare id; text and tooltip both come from
		// the label key, and the image is null when no icon key exists.
		id = ACTION_PREFIX + id;
		action.setText(getLabel(id));
		action.setToolTipText(getLabel(id));
		action.setDescription(getHint(id));
		action.setImageDescriptor(getSmallIcon(id));
	}
}
