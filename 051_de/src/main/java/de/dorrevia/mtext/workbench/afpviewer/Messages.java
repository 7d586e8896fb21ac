package de.dorrevia.mtext.workbench.afpviewer;

import de.dorrevia.mtext.workbench.afpviewer.xdom.StringUtils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * All bundles load when the class initialises. If one is missing, ResourceBundle.getBundle throws
 * and the class cannot be initialised.
 */
public class Messages
{
    private static final String BUNDLE_NAME =
        "de.dorrevia.mtext.workbench.afpviewer.messages";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(
        BUNDLE_NAME);

    public static final String CUSTOM_BUNDLE_LOCATION = "de.dorrevia.mtext.workbench.afpviewer.xdom_custom";

    public static final String GENERATED_BUNDLE_LOCATION = "de.dorrevia.mtext.workbench.afpviewer.xdom_generated";

    public static final ResourceBundle CUSTOM_RESOURCE_BUNDLE = ResourceBundle.getBundle(
        CUSTOM_BUNDLE_LOCATION);

    public static final ResourceBundle GENERATED_RESOURCE_BUNDLE = ResourceBundle.getBundle(
        GENERATED_BUNDLE_LOCATION);

    private Messages()
    {
    }

    public static String getString(String key)
    {
        try
        {
            return getBundleString(key);
        }
        catch (MissingResourceException exc)
        {
            // A missing key is shown as "!key!" instead of failing, e.g. "title" gives "!title!".
            return '!' + key + '!';
        }
    }

    protected static String getBundleString(String key)
        throws MissingResourceException
    {
        String value = RESOURCE_BUNDLE.getString(key);

        // The marker prefix is stripped, e.g. "TRANSLATE: Open" gives "Open".
        if (value.startsWith("TRANSLATE: "))
        {
            value = value.substring("TRANSLATE: ".length());
        }

        return value;
    }

    /**
     * Obtains the display name for the specified field, if no suitable
     * name is specified in the bundle the specified name is converted
     * into such a name (see
     * <code>StringUtils.formatFieldName</code>)
     * 
     * @param prefix
     *            prefix to use for key retrieval
     * @param fieldName
     *            name of field to check if a name is specified or to convert
     *            if no name specified
     * @return resource bundle name or automatically created name
     */
    public static String getStringOrDefaultName(String prefix, String fieldName)
    {
        try
        {
            // The key is prefix and fieldName joined directly. Unlike getString, no TRANSLATE
            // prefix is stripped here.
            return RESOURCE_BUNDLE.getString(prefix + fieldName);
        }
        catch (MissingResourceException exc)
        {
            return StringUtils.formatFieldName(fieldName);
        }
    }

    public static String format(String key, Object... arguments)
    {
        // Uses MessageFormat, so single quotes in bundle text act as quoting characters. A missing
        // key formats "!key!".
        return MessageFormat.format(getString(key), arguments);
    }

    /**
     * Obtains the x-dom string for the specified key. Will first check the
     * custom resource bundle and if the string is not found the generated
     * bundle is searched.
     * 
     * @param key
     *            key to obtain resource string for
     * @return x-dom format string for specified id or <b>!id!</b> if string is
     *         not found
     */
    public static String getXDomString(String key)
    {
        if (key == null)
        {
            throw new IllegalArgumentException("null key");
        }

        try
        {
            // The custom bundle takes precedence; the generated bundle is searched only when the
            // key is absent there.
            return CUSTOM_RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException exc)
        {
            try
            {
                return GENERATED_RESOURCE_BUNDLE.getString(key);
            }
            catch (MissingResourceException innerExc)
            {
                return '!' + key + '!';
            }
        }
    }

    /**
     * Obtains the x-dom custom string for the specified key. Will only check
     * the custom resource bundle.
     * 
     * @param key
     *            key to obtain resource string for
     * @return x-dom custom format string for specified id or <b>!id!</b> if
     *         string is not found
     */
    public static String getXDomCustomString(String key)
    {
        if (key == null)
        {
            throw new IllegalArgumentException("null key");
        }

        try
        {
            return CUSTOM_RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException exc)
        {
            return '!' + key + '!';
        }
    }
}
