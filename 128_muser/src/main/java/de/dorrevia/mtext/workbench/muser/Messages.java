/*
 * Loads the plugin's message bundle once when the class loads and serves lookups: getString strips
 * a translation prefix through Localizator, and format escapes the text before MessageFormat fills
 * the placeholders. The instance methods give the plugin ID, the bundle and image descriptors with
 * a class-relative fallback.
 */
package de.dorrevia.mtext.workbench.muser;

import de.dorrevia.mtext.util.localization.Localizator;
import de.dorrevia.plugin.res.IPluginResources;
import de.dorrevia.plugin.res.PluginResources;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

/** NLS-messages for this plugin */
public class Messages extends PluginResources implements IPluginResources {

    private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.muser.messages";
    /**
     * ResourceBundle.getBundle throws MissingResourceException if the bundle is absent, which
     * fails class initialization.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle( BUNDLE_NAME );


    public static String getString(String inKey) {
        try {
            String str = RESOURCE_BUNDLE.getString(inKey);
            return Localizator.stripTranslatePrefix(str);
        }
        catch (MissingResourceException e) {
            // A missing key is shown marked instead of failing: key "x" gives "!x!".
            return '!' + inKey + '!';
        }
    }

    public static String getString(String inKey, boolean escapeForMessageFormat) {
        String message = getString(inKey);
        if  (escapeForMessageFormat) {
            // Escaping lets literal text pass through MessageFormat unchanged.
            message = Localizator.escapeForMessageFormat(message);
        }
        return message;
    }
    
    public static String format(String inKey, Object... parameters) {
        // Escaping is requested with true, so placeholders are filled only after literal text is
        // protected.
        return MessageFormat.format(getString(inKey, true), parameters);
    }
    
    // Falls back to loading the image relative to this class.
    @Override
    public ImageDescriptor getImageDescriptor(String imageFilePath) {
        ImageDescriptor result = super.getImageDescriptor(imageFilePath);
        if (result == null) {
            result = ImageDescriptor.createFromFile(Messages.class, imageFilePath);
        }
        return result;
    }

    /**
     * Ties these resources to MUserPlugin's ID.
     */
    protected String _getPluginID() {
        return MUserPlugin.PLUGIN_ID;
    }

    /**
     * Ignores inName and always returns the single bundle loaded above.
     */
    public ResourceBundle getResourceBundle(String inName) {
        return RESOURCE_BUNDLE;
    }
    
}
