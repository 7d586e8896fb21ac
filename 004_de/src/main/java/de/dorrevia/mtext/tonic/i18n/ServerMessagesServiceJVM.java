/*
 * Returns the noTargetDefined text from the ServerMessages bundle in the locale Localizator
 * reports at call time. Since the message takes no arguments, MessageFormat is not used, so
 * apostrophes and braces in it appear as written.
 */
package de.dorrevia.mtext.tonic.i18n;

import de.dorrevia.mtext.editor.model.Localizator;
import de.dorrevia.mtext.tonic.utils.shared.service.Service;
import de.dorrevia.mtext.util.LocalizatorUtil;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

@Service(platform=Service.Platform.JVM)
public class ServerMessagesServiceJVM implements ServerMessagesService
{
    private static ResourceBundle getBundle()
    {
        return ResourceBundle.getBundle("de.dorrevia.mtext.tonic.i18n.ServerMessages", Localizator.getLocale()); //$NON-NLS-1$
    }
    
    private static String getString(String key)
    {
        try
        {
            return LocalizatorUtil.stripTranslatePrefix(getBundle().getString(key));
        }
        catch (MissingResourceException e)
        {
            // A missing bundle or key gives "!noTargetDefined!" instead of an exception.
            return '!' + key + '!';
        }
    }

    @Override
    public String noTargetDefined()
    {
        return getString("noTargetDefined"); //$NON-NLS-1$
    }
}
