/*
 * Reads UI labels, hints, icon paths, mnemonics and shortcuts from a ResourceBundle by adding
 * fixed suffixes to a base id, and finds resource URLs relative to the bundle class. Instances are
 * cached in a static map by bundle name. When a key is missing, most lookups return null,
 * getString returns the id itself, and getMnemonicChar returns char 0.
 */
package de.dorrevia.mtext.editor.ui;

import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Localizator {
    /**
     * Package-private, so classes in this package can read or replace the bundle directly.
     */
    ResourceBundle mBundle;

    /**
     * The bundle class, used to resolve resources relative to it.
     */
    private final Class mBundleClass;

    Localizator(ResourceBundle bundle, Class bundleClass) {
        mBundle = bundle;
        mBundleClass = bundleClass;
    }

    /**
     * Raw map from bundle name to Localizator; entries are never removed, so the locale read when
     * an entry is created stays with it.
     */
    private final static HashMap mCached = new HashMap();

    public static Localizator getInstance(String bundleName) {
        Localizator result = (Localizator) mCached.get(bundleName);

        if (result == null) {
            Class bundleClass = null;
            try {
                // bundleName must also be loadable as a class through this class's loader; that
                // class is used by getResourceUrl.
                bundleClass = Localizator.class.getClassLoader().loadClass(bundleName);
            } catch (ClassNotFoundException e) {
                // A missing class is rethrown as a NoClassDefFoundError that keeps the
                // ClassNotFoundException as its cause.
                NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
                error.initCause(e);
                throw error;
            }
            result = new Localizator(ResourceBundle.getBundle(bundleName, UI.getInstance().getLocale()), bundleClass);
            mCached.put(bundleName, result);
        }
        return result;
    }

    public static final String ICON_SUFFIX = "_icon";
    public static final String LABEL_SUFFIX = "_label";
    public static final String HINT_SUFFIX = "_hint";
    public static final String EXTRA_SUFFIX = "_extra";
    public static final String SVGICON_SUFFIX = "_svg";
    public static final String LABEL_RIBBON_SUFFIX = "_ribbon_label";
    public static final String MNEMONIC_SUFFIX = "_mnemonic";
    public static final String SHORTCUT_SUFFIX = "_shortcut";

    public static final String ACTION_PREFIX = "ac_";

    public String getIconPath(String id) {
        try {
            // The suffix is added only if it is missing, so "open" and "open_icon" both read the
            // key "open_icon".
            if (!id.endsWith(ICON_SUFFIX)) {
                id = id + ICON_SUFFIX;
            }
            return mBundle.getString(id);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    public String getSvgIconPath(String id) {
        try {
            if (!id.endsWith(SVGICON_SUFFIX)) {
                id = id + SVGICON_SUFFIX;
            }
            return mBundle.getString(id);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * Unlike the icon lookups, this method and the label, hint, extra and shortcut lookups always
     * add their suffix.
     */
    public String getMnemonicString(String id) {
        try {
            return mBundle.getString(id + MNEMONIC_SUFFIX);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    public String getExtraString(String id) {
        try {
            return mBundle.getString(id + EXTRA_SUFFIX);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    public String getShortcutString(String id) {
        try {
            return mBundle.getString(id + SHORTCUT_SUFFIX);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * Takes the full key; a missing key or an empty value gives char 0, otherwise the first
     * character of the value.
     */
    public char getMnemonicChar(String resourceName) {
        String result = "";
        try {
            result = mBundle.getString(resourceName);
        } catch (MissingResourceException e) {
        }
        if ((result != null) && (result.length() > 0)) {
            return result.charAt(0);
        }
        return 0;
    }

    public String getLabel(String id) {
        try {
            return mBundle.getString(id + LABEL_SUFFIX);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    public String getHint(String key) {
        try {
            return mBundle.getString(key + HINT_SUFFIX);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    public String getString(String id) {
        return getString(id, false);
    }

    /**
     * A missing key returns the id unchanged, not null. stripTranslatePrefix runs whether or not
     * the escaped form was requested.
     */
    public String getString(String id, boolean escapeForMessageFormat) {
        try {
            String result = mBundle.getString(id);
            if (escapeForMessageFormat) {
                result = de.dorrevia.mtext.util.localization.Localizator.escapeForMessageFormat(result);
            }
            result = de.dorrevia.mtext.util.localization.Localizator.stripTranslatePrefix(result);
            return result;
        } catch (MissingResourceException e) {
            return id;
        }
    }

    public String formatString(String key, Object[] params) {
        // The pattern is read with escapeForMessageFormat set to true before MessageFormat fills
        // in the params.
        return MessageFormat.format(getString(key, true), params);
    }

    public String formatString(String key, Object param) {
        return formatString(key, new Object[]{param});
    }

    public URL getResourceUrl(String relativePath) {
        return SwingUtil.getResourceUrl(relativePath, DEFAULT_RESOURCE_ACCESSOR);
    }

    private final SwingUtil.ResourceAccessor DEFAULT_RESOURCE_ACCESSOR = new SwingUtil.ResourceAccessor() {
        @Override
        public URL resolveResourceUrl(String resourcePath) {
            // The bundle class is searched first; only if it finds nothing is the loaded bundle
            // object's own class searched.
            URL url = mBundleClass.getResource(resourcePath);
            if (url == null) {
                url = mBundle.getClass().getResource(resourcePath);
            }
            return url;
        }
    };
}
