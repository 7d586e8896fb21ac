/*
 * Resolves the two resource-not-found messages from the SerializationMessages bundle in the locale
 * Localizator reports at call time, and fills in the paths with MessageFormat. A missing bundle or
 * key yields "!key!" instead of an exception.
 */
package de.dorrevia.mtext.tonic.i18n;

import de.dorrevia.mtext.editor.model.Localizator;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;
import de.dorrevia.mtext.util.LocalizatorUtil;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

@Service(platform=Service.Platform.JVM)
public class SerializationMessagesServiceJVM implements SerializationMessagesService
{
    private static ResourceBundle getBundle()
    {
        return ResourceBundle.getBundle("de.dorrevia.mtext.tonic.i18n.SerializationMessages", Localizator.getLocale()); //$NON-NLS-1$
    }
    
    private static String getString(String key)
    {
        try
        {
            return LocalizatorUtil.stripTranslatePrefix(getBundle().getString(key));
        }
        catch (MissingResourceException e)
        {
            return '!' + key + '!';
        }
    }

    @Override
    public String ResourceNotFound_Absolute(String path)
    {
        // The underscore in the method name maps to a dot in the bundle key, so
        // ResourceNotFound_Absolute reads "ResourceNotFound.Absolute", and path fills {0}.
        return MessageFormat.format(getString("ResourceNotFound.Absolute"), path); //$NON-NLS-1$
    }

    @Override
    public String ResourceNotFound_Relative(String path, String basePath)
    {
        // path fills {0} and basePath fills {1}.
        return MessageFormat.format(getString("ResourceNotFound.Relative"), path, basePath); //$NON-NLS-1$
    }
}
