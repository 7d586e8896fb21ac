package de.dorrevia.mtext.workbench.testuser;

import de.dorrevia.mtext.util.localization.Localizator;
import de.dorrevia.plugin.res.IPluginResources;
import de.dorrevia.plugin.res.PluginResources;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Message and image resource descriptor helper for this plugin.
 * Get access to the plugin resource related messages (internationalized) and used images from relative paths.
 */
public class Messages extends PluginResources implements IPluginResources
{
	/**
	 * non-translatable string HERE: file name of the NLS (National Language Support) file to be used for this 
	 * plugin. The language suffixes like _en, _de etc. will be added to the file name if existing.
	 */
	private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.testuser.messages"; //$NON-NLS-1$

	/**
	 * Put the NLS in cache for faster access.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	//  available interface

	/**
	 * Get the appropriate string for the given key. The string will be translated into the external locale setting.
	 * If the key is not found, the key enclosed by "!" will be returned.
	 */
	public static String getString(final String key)
	{
		// A missing key yields the key wrapped in exclamation marks instead of an exception, so an
		// untranslated text stays visible in the UI.
		try
		{
			final String text = RESOURCE_BUNDLE.getString(key);
			return Localizator.stripTranslatePrefix(text);
		}
		catch (final MissingResourceException m)
		{
			return '!' + key + '!';
		}
	}

	/**
	 * Get the appropriate string for the given key and extended the string by special formatting if desired.
	 * <p/>
	 * CAUTION: Be aware when using method to avoid a repair of the MessageFormat parameter {0} etc. in cases where no
	 * parameters exist.
	 *
	 * @param aKey                    the key for which the string is to be retrieved
	 * @param aEscapeForMessageFormat <code>true</code> if the string should be extended for correct behavior of the
	 *                                message format.
	 */
	public static String getString(final String aKey, boolean aEscapeForMessageFormat)
	{
		String result = getString(aKey);
		if (aEscapeForMessageFormat)
			result = Localizator.escapeForMessageFormat(result);
		return result;
	}

	/**
	 * Formats the String retrieved for the given key with the given parameters. If the retrieved String contains
	 * quotes, the doublequote-singlequotes-doublequotes will be reduced to single quotes and any parsable parameter
	 * will be replaced.
	 *
	 * @param key        the key for which the string is to be retrieved
	 * @param parameters parameters replacing the MessageFormat parameter in the string, e.g. {0} {1} etc.
	 * @return the formatted String
	 */
	public static String format(final String key, final Object... parameters)
	{
		// The text is escaped for MessageFormat before the parameters are filled in, so quotes in
		// the translation are kept as the doc above describes.
		return MessageFormat.format(getString(key, true), parameters);
	}

	@Override
	public ImageDescriptor getImageDescriptor(String imageFilePath)
	{
		ImageDescriptor result = super.getImageDescriptor(imageFilePath);
		// Falls back to a path relative to this class when the plugin resources give no
		// descriptor.
		if (result == null) result = ImageDescriptor.createFromFile(Messages.class, imageFilePath);
		return result;
	}

	@Override
	protected String _getPluginID()
	{
		return TestUserPlugin.PLUGIN_ID;
	}

	@Override
	public ResourceBundle getResourceBundle(String aName)
	{
		// The name is ignored; every request gets this plugin's single bundle.
		return RESOURCE_BUNDLE;
	}

}
