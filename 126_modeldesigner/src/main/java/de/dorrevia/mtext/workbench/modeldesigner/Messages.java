package de.dorrevia.mtext.workbench.modeldesigner;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Klasse fuer Lokalisierung und Lesen von Bild-Assets.
 */
public class Messages 
{

    private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.modeldesigner.messages"; //$NON-NLS-1$

	/**
	 * Loaded once when the class initializes. A missing bundle fails class initialization.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages()
	{
	}

	/**
	 * A missing key returns "!key!", so untranslated texts stay visible in the UI instead of
	 * failing.
	 */
	public static String getString(String key) 
	{
		try 
		{
			return de.dorrevia.mtext.util.localization.Localizator.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
		}
		catch (MissingResourceException e) 
		{
			return "!" + key + "!";
		}
	}

	/**
	 * Liefert String fuer ein bestimmtes Resourcepaar
	 * @param key Resourcekey
	 * @param escapeForMessageFormat Escaped String fuer MessageFormat
	 * @return String im String-Format
	 */
	public static String getString(String key, boolean escapeForMessageFormat)
	{
		String result = getString(key);
		if (escapeForMessageFormat)
			result = de.dorrevia.mtext.util.localization.Localizator.escapeForMessageFormat(result);
		
		return result;
	}

	/**
	 * Liefert formatierter String fuer ein bestimmtes Ressourcenpaar.
	 * @param key Resourcekey
	 * @param parameters Parameterliste
	 * @return String fuer den entsprechenden Key
	 */
	public static String format(String key, Object... parameters)
	{
		return MessageFormat.format(getString(key, true), parameters);
	}

    /** 
     * Liefert ImageDesript fuer ein ressource-Image.
     * @param imageFilePath Image
     * @return ImageDescriptor.
     */
    public static ImageDescriptor getImageDescriptor(String imageFilePath)
    {
       ImageDescriptor descriptor = ImageDescriptor.createFromFile(Messages.class, imageFilePath);
       return descriptor;
    }

}
