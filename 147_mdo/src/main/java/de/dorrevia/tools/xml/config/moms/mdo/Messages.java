/*
 * Looks up text in the "plugin" resource bundle, passes it through
 * CommonPlugin.stripTranslatePrefix and fills MessageFormat placeholders. The bundle is loaded
 * once, when the class is initialised.
 */
package de.dorrevia.tools.xml.config.moms.mdo;

import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
    private static final String BUNDLE_NAME = "plugin";

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Messages()
    {}

    public static String getString(String key)
    {
        try
        {
            return CommonPlugin.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
        }
        catch (MissingResourceException e)
        {
            // A missing key does not throw: key "X" yields "!X!", and format then applies its
            // parameters to that marker.
            return '!' + key + '!';
        }
    }

    public static String format(String key, String parameter)
    {
        return format(key, new Object[]
        { parameter });
    }

    public static String format(String key, Object... parameters)
    {
        return MessageFormat.format(getString(key), parameters);
    }
}
