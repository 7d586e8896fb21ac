package de.dorrevia.mtext.workbench.modeldesigner;

import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Liesst textliche Eigenschaften und Icons aus Resource-Bundles aus. Cached von Instanzen pro
 * Bundle-Klasse.
 */
public class Localizator
{

    ResourceBundle mBundle;
    
    private final Class mBundleClass;
    
    /**
     * The bundle supplies texts, and the class is the anchor for resolving relative icon paths.
     */
    Localizator(ResourceBundle bundle, Class bundleClass)
    {
        mBundle = bundle;
        mBundleClass = bundleClass;
    }

    /**
     * One instance per bundle name, kept for the lifetime of the class loader.
     */
    private final static HashMap<String, Localizator> mCached = new HashMap<String, Localizator>();
    
    /**
     * Liefert Instanz fuer ein bestimmtes Resource-Bundle.
     * 
     * @param name
     *            Name des Resource-Bundles fuer die Texte und Bilder.
     * @return Instanz
     */
    public static Localizator getInstance(String name)
    {
        Localizator result = (Localizator) mCached.get(name);
        if (result == null)
        {
            Class bundleClass = null;
            try
            {
                bundleClass = Localizator.class.getClassLoader().loadClass(name);
            }
            catch (ClassNotFoundException e)
            {
                throw new NoClassDefFoundError(e.getMessage());    
            }
            result = new Localizator(ResourceBundle.getBundle(name, Locale.getDefault()), bundleClass);
            mCached.put(name, result);
        }
        return result;
    }

    /**
     * Erzeugt kanonische Eigenschaft enthaltend den Pfad zum Icon um das Icon einer bestimmten Groesse
     * zu erzeugen.
     * 
     * @param id
     *            Key fuer textliche Beschreibung
     * @param suffix
     *            Erzeugt kanonische Eigenschaft enthaltend den Pfad zum Icon.
     * @return Pfad als String.
     */
    private String getIconPath(String id, String suffix)
    {
        if (!id.endsWith(suffix))
            id = id + suffix;
        return getString(id, null, false);
    }

    public static final String ICON_SUFFIX = "_icon";

    public static final String LARGE_ICON_SUFFIX = "_largeIcon";
    
    /**
     * Erzeugt ImageDescriptor fuer einen kleine Icon anhand des Keys fuer die textliche Beschreibung.
     * 
     * @param id
     *            Key
     * @return ImageDescriptor.
     */
    public ImageDescriptor getSmallIcon(String id)
    {
        final String path = getIconPath(id, ICON_SUFFIX);
        if (path == null)
            return null;
        
        return ImageDescriptor.createFromFile(mBundleClass, path);
    }

    public ImageDescriptor getLargeIcon(String id) 
    {
        final String path = getIconPath(id, LARGE_ICON_SUFFIX);
        if (path == null)
            return null;
        
        return ImageDescriptor.createFromFile(mBundleClass, path);
    }

    public static final String MNEMONIC_SUFFIX = "_mnemonic";

    /**
     * Liefert Mnemonic-Zeichen-Sequenz (z.B. 0xf aus HowTo&F).
     * 
     * @param id
     *            Key
     * @return Sequenz.
     */
    public String getMnemonicString(String id)
    {
        return getString(id + MNEMONIC_SUFFIX, null, false);
    }

    public String getExtraString(String id)
    {
        return getString(id + EXTRA_SUFFIX, null, false);
    }

    public String getShortcutString(String id) {
        return getString(id + SHORTCUT_SUFFIX, null, false);
    }
    
    /**
     * Liefert Mnemonic-Zeichen (z.B. "F" aus HowTo&F).
     * 
     * @param resourceName
     *            Key
     * @return Lesevariante des Shortcuts.
     */
    public char getMnemonicChar(String resourceName)
    {
        final String result = getString(resourceName, "", false);
        if (result != null && result.length() > 0)
            return result.charAt(0);
        return '\0';
    }

    public static final String LABEL_SUFFIX = "_label";
    
    /**
     * Liefert Anzeigetext.
     * 
     * @param id
     *            Key
     * @return Anzeigetext.
     */
    public String getLabel(String id)
    {
        return getString(id + LABEL_SUFFIX, null, false);
    }

    public static final String HINT_SUFFIX = "_hint";
    public static final String EXTRA_SUFFIX = "_extra";
    public static final String SHORTCUT_SUFFIX = "_shortcut";
    
    /**
     * Liefert Tooltip-Text.
     * 
     * @param id
     *            Key
     * @return Text.
     */
    public String getHint(String id)
    {
        return getString(id + HINT_SUFFIX, null, false);
    }

    /**
     * Liefert String.
     * 
     * @param id
     *            Key
     * @return String;
     */
    private String getString(String id, String defaultValue, boolean escapeForMessageFormat)
    {
        try
        {
            String result = de.dorrevia.mtext.util.localization.Localizator.stripTranslatePrefix(mBundle.getString(id));
            if (escapeForMessageFormat)
                result = de.dorrevia.mtext.util.localization.Localizator.escapeForMessageFormat(result);
            return result;
        }
        catch (MissingResourceException localMissingResourceException)
        {
            // fehlender Key: Default-Wert liefern
        }
        return defaultValue;
    }

    /**
     * Falls back to the key itself, so a missing entry shows its key instead of null.
     */
    public String getString(String id)
    {
        return getString(id, id, false);
    }

    public final static String ACTION_PREFIX = "ac_";

    /**
     * A missing key is formatted as the key text itself, unescaped.
     */
    public String formatString(String id, Object... params)
    {
        return MessageFormat.format(getString(id, id, true), params);
    }

    /**
     * Wraps a single argument so it fills placeholder {0}.
     */
    public String formatString(String id, Object param)
    {
        return formatString(id, new Object[] { param });
    }

    /**
     * Looks next to the bundle class first, then next to the class of the loaded bundle object.
     * Returns null if neither finds the path.
     */
    public URL getResourceUrl(String path)
    {
        URL url = mBundleClass.getResource(path);
        if (url == null)
            url = mBundle.getClass().getResource(path);
        
        return url;
    }
    
    /**
     * Keys get the "ac_" prefix. For "save" the text and tooltip both come from "ac_save_label",
     * the description from "ac_save_hint" and the icon from "ac_save_icon".
     */
    public void setupAction(String id, IAction action)
    {
        id = ACTION_PREFIX + id;
        action.setText(getLabel(id));
        action.setToolTipText(getLabel(id));
        action.setDescription(getHint(id));
        action.setImageDescriptor(getSmallIcon(id));
    }

}
