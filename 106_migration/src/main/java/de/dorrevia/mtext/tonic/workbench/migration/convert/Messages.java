/*
 * Fetches localized texts from a resource bundle loaded once when the class initializes, logging
 * any failure to load it. A key missing from the bundle comes back as "!key!" instead of throwing.
 * The format helpers fill MessageFormat patterns; fallback and notImplemented look up their
 * attribute names as keys, while notSupported inserts the name as given.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert;

import de.dorrevia.mtext.tonic.utils.server.logger.ServerLoggerFactory;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{

	private static final String BUNDLE_NAME = "de.dorrevia.mtext.tonic.workbench.migration.convert.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE;

	static
	{
		ResourceBundle bundle;
		try
		{
			bundle = ResourceBundle.getBundle(BUNDLE_NAME);
		}
		catch (Exception e)
		{
			String errorMessage = "ResourceBundle load failed. " + e.getMessage();
			ServerLoggerFactory.get().getLogger().error(errorMessage, e);
			bundle = null;
		}
		RESOURCE_BUNDLE = bundle;
	}

	private Messages()
	{
	}

	public static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			return '!' + key + '!';
		}
	}

	public static String format(String key, Object... parameters)
	{
		return MessageFormat.format(getString(key), parameters);
	}

	/**
	 * Both arguments are bundle keys, and their looked-up texts fill the pattern's first two
	 * placeholders.
	 */
	public static String fallback(String attributeName, String fallbackAttributeName)
	{
		return format("PlainModelConverter.NOT_IMPLEMENTED_FALLBACK",
				getString(attributeName),
				getString(fallbackAttributeName));
	}

	public static String notImplemented(String attributeName)
	{
		return format("PlainModelConverter.NOT_IMPLEMENTED", getString(attributeName));
	}

	public static String notSupported(String attributeName)
	{
		return format("PlainModelConverter.NOT_SUPPORTED", attributeName);
	}
}
