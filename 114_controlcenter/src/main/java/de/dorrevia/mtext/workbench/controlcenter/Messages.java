package de.dorrevia.mtext.workbench.controlcenter;

import de.dorrevia.mtext.util.localization.Localizator;
import de.dorrevia.plugin.res.IPluginResources;
import de.dorrevia.plugin.res.PluginResources;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Resource class for plugin de.dorrevia.mtext.workbench.controlcenter.
 */
public class Messages extends PluginResources implements IPluginResources {
	private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.controlcenter.messages";

	private static final ResourceBundle RESOURCE_BUNDLE;

	static {
		// If the bundle cannot be loaded, the failure is logged and RESOURCE_BUNDLE stays null.
		ResourceBundle bundle = null;

		try {
			bundle = ResourceBundle.getBundle( BUNDLE_NAME );
		} catch ( Exception e ) {
			ControlCenterPlugin.logError( "Messages", e.getMessage(), e );
		}

		RESOURCE_BUNDLE = bundle;
	}

	/**
	 * Returns true if a localized message with the specified resource key is defined.
	 *
	 * @param key The resource key to test.
	 * @return True if a localized message exists.
	 */
	public static boolean isDefined( String key ) {
		try {
			// The value is fetched only to test whether the key exists, then discarded.
			RESOURCE_BUNDLE.getString( key );
			return true;
		} catch ( MissingResourceException e ) {
			return false;
		}
	}

	/**
	 * Returns the localized message with the specified resource key or the resource key if a localized message
	 * is not available.
	 *
	 * @param key The resource key.
	 * @return The localized message with the specified resource key, or the key itself.
	 */
	public static String getString( String key ) {
		try {
			// A missing key returns the key itself, so the UI shows the raw key instead of
			// failing.
			return Localizator.stripTranslatePrefix( RESOURCE_BUNDLE.getString( key ) );
		} catch ( MissingResourceException e ) {
			return key;
		}
	}

	/**
	 * Returns the localized message with the specified resource key. If the passed escapeForMessageFormat is true,
	 * the message is escaped for use with <code>MessageFormat</code>.
	 * <p>
	 * See {@link MessageFormat} for a detailed description.
	 *
	 * @param key                   The key of the resource.
	 * @param escapeForMessageFormat true specifies that the message should be escaped for <code>MessageFormat</code>
	 * @return The localized message.
	 */
	public static String getString( String key, boolean escapeForMessageFormat ) {
		String result = getString( key );
		if ( escapeForMessageFormat ) {
			result = Localizator.escapeForMessageFormat( result );
		}
		return result;
	}

	/**
	 * Returns the formatted localized message with the specified resource key.
	 *
	 * @param key        The key of the resource.
	 * @param parameters A array with parameters which should be replaced in a message of the type {0}, {1} etc.
	 * @return The localized and formatted message.
	 */
	public static String format( String key, Object... parameters ) {
		// The message is escaped before formatting, the same way getString(key, true) does it.
		return MessageFormat.format( getString( key, true ), parameters );
	}

	public static ResourceBundle getBundle() {
		return RESOURCE_BUNDLE;
	}

    protected String _getPluginID() {
        return ControlCenterPlugin.PLUGIN_ID;
    }

    /**
     * The key is first resolved through the bundle to an image path. An unknown key is used as the
     * path itself.
     */
    public ImageDescriptor getImageDescriptorForKey(String iconKey) {
        return getImageDescriptor(getString(iconKey));
    }

    /**
     * The locale argument is ignored, so every locale gets the same bundle.
     */
    public ResourceBundle getResourceBundle(String locale) {
        return RESOURCE_BUNDLE;
    }

    public ImageDescriptor getImageDescriptor(String imagePath) {
        ImageDescriptor result = super.getImageDescriptor( imagePath );
        if (result == null) {
            // Fallback that resolves the path relative to this class's package.
            result = ImageDescriptor.createFromFile(Messages.class, imagePath);
        }
        return result;
    }

    /**
     * Called when the view or page that made this instance closes. The images stay in JFace's
     * shared image registry (see PluginResources), so this instance holds nothing to free.
     */
    public void dispose() {
    }
}
