package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.util.debug.Debug;

import java.util.HashMap;

import javax.swing.Icon;

/**
 * Caches icons by name. Map values are either the Icon found or the name string itself as a
 * not-found marker.
 */
public class IconCache {
	private final HashMap mIcons;
	
	/**
	 * Shared instance behind the static getIcon.
	 */
	private final static IconCache COMMON_CACHE = new IconCache();

	public IconCache() {
		super();
		
		mIcons = new HashMap();
	}
	
	public static Icon getIcon(String name, Icon defaultValue) {
		return COMMON_CACHE.getIconImpl(name, defaultValue);
	}

	Icon getIconImpl(String name, Icon defaultValue) {
		if (name == null) {
			return defaultValue;
		}
		// Lookups are cached by name, including names for which no icon was found.
		synchronized (mIcons) {
			Object entry = mIcons.get(name);
			if (entry == null) {
				// For the name "save" the app-prefixed path resource/appsave.gif is tried first,
				// then resource/save.gif.
				String resName = "resource/app" + name + ".gif";
				Icon result = SwingUtil.getIcon(resName);
				if (result == null) {
					resName = "resource/" + name + ".gif";
					result = SwingUtil.getIcon(resName);
				}
				if (result != null) {
					mIcons.put(name, result);
					return result;
				}
				// Storing the name means later calls return defaultValue without a second resource
				// lookup, so the debug message appears only once per name.
				mIcons.put(name, name);
				Debug.message("Icon '" + name + "' for document structure not found.", 3);
				return defaultValue;
			}
			if (entry instanceof Icon) {
				return (Icon) entry;
			}
			// No icon found, i.e., we store the name, not the icon itself.
			return defaultValue;
		}
	}
}
