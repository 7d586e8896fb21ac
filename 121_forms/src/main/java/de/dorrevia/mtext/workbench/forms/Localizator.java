/*
 * Reads localized labels, hints, mnemonics, shortcuts and icon paths from a resource bundle,
 * building each key from a base name plus a fixed suffix. getInstance creates one Localizator per
 * bundle name and caches it; the class of the same name anchors relative icon and resource paths.
 * Every lookup goes through the private getString, which strips the translate prefix and, for
 * formatString, escapes the text for MessageFormat; a missing key yields null for the suffixed
 * getters and the key itself for getString and formatString.
 */
package de.dorrevia.mtext.workbench.forms;

import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

public class Localizator {
	ResourceBundle mBundle;

	private final Class<?> mBundleClass;

	Localizator(ResourceBundle pBundle, Class<?> pBundleClass) {
		super();
		mBundle = pBundle;
		mBundleClass = pBundleClass;
	}

	/**
	 * Keyed by bundle name; entries are never removed, so a name resolves to the same instance
	 * while this class stays loaded.
	 */
	private static final HashMap<String, Localizator> mCached = new HashMap<String, Localizator>();

	public static Localizator getInstance(String pName) {
		Localizator result = mCached.get(pName);
		if (result == null) {
			Class<?> bundleClass = null;
			try {
				// The bundle name must also be a loadable class name; a missing class surfaces as
				// NoClassDefFoundError instead of a checked exception.
				bundleClass = Localizator.class.getClassLoader().loadClass(pName);
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			// If ResourceBundle.getBundle throws MissingResourceException nothing is cached, so
			// the next call for that name tries again.
			result = new Localizator(ResourceBundle.getBundle(pName, Locale.getDefault()), bundleClass);
			mCached.put(pName, result);
		}
		return result;
	}

	public static final String ICON_SUFFIX = "_icon";

	public static final String DISABLED_ICON_SUFFIX = "_disabledIcon";

	public static final String LARGE_ICON_SUFFIX = "_largeIcon";

	public static final String LABEL_SUFFIX = "_label";

	public static final String HINT_SUFFIX = "_hint";

	public static final String EXTRA_SUFFIX = "_extra";

	public static final String MNEMONIC_SUFFIX = "_mnemonic";

	public static final String SHORTCUT_SUFFIX = "_shortcut";

	public static final String ACTION_PREFIX = "ac_";

	private String getIconPath(String pId, String pSuffix) {
		// Appends the suffix only when absent: "ac_save" becomes "ac_save_icon", while
		// "ac_save_icon" stays as is.
		if (!pId.endsWith(pSuffix)) pId += pSuffix;
		return getString(pId, null, false);
	}

	public ImageDescriptor getSmallIcon(String pResourceName) {
		String path = getIconPath(pResourceName, ICON_SUFFIX);
		if (path == null) return null;
		// The path is resolved relative to the bundle class, not to this class.
		return ImageDescriptor.createFromFile(mBundleClass, path);
	}

	public ImageDescriptor getLargeIcon(String pResourceName) {
		String path = getIconPath(pResourceName, LARGE_ICON_SUFFIX);
		if (path == null) return null;
		return ImageDescriptor.createFromFile(mBundleClass, path);
	}

	public ImageDescriptor getDisabledIcon(String pResourceName) {
		String path = getIconPath(pResourceName, DISABLED_ICON_SUFFIX);
		if (path == null) return null;
		return ImageDescriptor.createFromFile(mBundleClass, path);
	}

	public String getMnemonicString(String pResourceName) {
		return getString(pResourceName + MNEMONIC_SUFFIX, null, false);
	}

	public String getExtraString(String pResourceName) {
		return getString(pResourceName + EXTRA_SUFFIX, null, false);
	}

	public String getShortcutString(String pResourceName) {
		return getString(pResourceName + SHORTCUT_SUFFIX, null, false);
	}

	public char getMnemonicChar(String pResourceName) {
		String result = getString(pResourceName, "", false);
		// Takes the first character of the value stored under the key as given; an empty entry
		// gives char 0.
		if (result != null && result.length() > 0) return result.charAt(0);
		return 0;
	}

	public String getLabel(String pResourceName) {
		return getString(pResourceName + LABEL_SUFFIX, null, false);
	}

	public String getHint(String pResourceName) {
		return getString(pResourceName + HINT_SUFFIX, null, false);
	}

	private String getString(String pResourceName, String pDefault, boolean pMessageFormat) {
		try {
			String result = mBundle.getString(pResourceName);
			// The translate prefix is stripped before escaping, so only the remaining text is
			// escaped.
			result = de.dorrevia.mtext.util.localization.Localizator.stripTranslatePrefix(result);
			if (pMessageFormat) result = de.dorrevia.mtext.util.localization.Localizator.escapeForMessageFormat(result);
			return result;
		} catch (MissingResourceException e) {
			return pDefault;
		}
	}

	public String getString(String pResourceName) {
		return getString(pResourceName, pResourceName, false);
	}

	public String formatString(String pResourceName, Object[] pParams) {
		// With a missing key the escaped key itself becomes the pattern, so the caller still gets
		// text back.
		return MessageFormat.format(getString(pResourceName, pResourceName, true), pParams);
	}

	public String formatString(String pResourceName, Object pParam) {
		return this.formatString(pResourceName, new Object[] { pParam });
	}

	public URL getResourceUrl(String pPath) {
		// TODO Warum geht getResource vom mBundle Object nicht ??????
		URL url = mBundleClass.getResource(pPath);
		// Falls back to the bundle object's own class when the bundle class does not find the
		// path.
		if (url == null) {
			url = mBundle.getClass().getResource(pPath);
		}
		return url;
	}

	public void setupAction(String pResourceName, IAction pAction) {
		// Prefixing turns "save" into "ac_save", so label, hint and icon are read from
		// "ac_save_label", "ac_save_hint" and "ac_save_icon"; missing entries pass null to the
		// action's setters.
		pResourceName = ACTION_PREFIX + pResourceName;

		pAction.setText(this.getLabel(pResourceName));
		pAction.setToolTipText(this.getLabel(pResourceName));
		pAction.setDescription(this.getHint(pResourceName));
		pAction.setImageDescriptor(this.getSmallIcon(pResourceName));
	}
}
