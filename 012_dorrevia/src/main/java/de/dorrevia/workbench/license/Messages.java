package de.dorrevia.workbench.license;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
	private static final String BUNDLE_NAME = "de.dorrevia.workbench.license.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private static final String TRANSLATE_PREFIX = "TRANSLATE: ";

	private static final Boolean STRIP_PREFIX;

	static
	{
		String lStripPrefix = System.getProperty("dorrevia.env.remove_translate_prefix");
		// Unset means strip. Otherwise Boolean.valueOf applies, so only "true" in any letter case
		// strips.
		STRIP_PREFIX = lStripPrefix == null ? Boolean.TRUE : Boolean.valueOf(lStripPrefix);
	}
	
	private Messages()
    {
    }

	/**
	 * <p>Entfernt den Standard-Präfix 'TRANSLATE: ' aus der Nachicht.</p>
	 * <p>Falls das Property "dorrevia.env.remove_translate_prefix" nicht gesetzt ist, wird der Prefix entfernt.
	 * Ist das Property gesetzt, wird der Prefix nur bei dem Wert "true" entfernt.</p>
	 * @param aMessage die Nachricht
	 * @return die Nachricht ohne Prefix
	 */
	public static String stripTranslatePrefix(String aMessage)
	{
		if(STRIP_PREFIX && aMessage.startsWith(TRANSLATE_PREFIX))
		{
			return aMessage.substring(TRANSLATE_PREFIX.length());
		}
		else
		{
			return aMessage;
		}
	}
	
	public static String getString(String key)
	{
		try
		{
			return stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
		}
		catch(MissingResourceException e)
		{
			// A missing key yields "!key!" instead of an exception, so the absent text shows up in
			// the UI.
			return '!' + key + '!';
		}
	}
}
