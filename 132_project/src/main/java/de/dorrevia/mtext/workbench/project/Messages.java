/*
 * Loads one resource bundle when the class is initialized and serves the project plugin's texts,
 * formatted messages and images from it. Every text lookup goes through getString, which removes a
 * translation prefix with Localizator and falls back to the key itself for unknown keys. format
 * escapes that text before using it as a MessageFormat pattern. Image paths are resolved through
 * the inherited PluginResources lookup first, then as a file relative to this class.
 */
package de.dorrevia.mtext.workbench.project;

import de.dorrevia.mtext.util.localization.Localizator;
import de.dorrevia.plugin.res.IPluginResources;
import de.dorrevia.plugin.res.PluginResources;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

public class Messages extends PluginResources implements IPluginResources
{
	private static final String BUNDLE_NAME = "de.dorrevia.mtext.workbench.project.messages";

	/**
	 * Bundle of UI texts.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE;

	static {
		ResourceBundle bundle = null;
		try {
			bundle = ResourceBundle.getBundle(BUNDLE_NAME);
		} catch (Exception ex) {
			ProjectPlugin.logError("Messages", ex.getMessage(), ex);
		}
		// Assigned once after the try, so a failed load leaves the field null instead of failing
		// class initialization; the cause is logged through ProjectPlugin.
		RESOURCE_BUNDLE = bundle;
	}

	/**
	 * Checks if a resource key is defined.
	 * @param aKey the resource key
	 * @return true if the resource key is defined
	 */
	public static boolean isDefined(String aKey) {		
		try {
			// The value is discarded; only whether a MissingResourceException is thrown matters.
			RESOURCE_BUNDLE.getString(aKey);
			return true;
		} catch (MissingResourceException ex) {
			return false;
		}
	}
	
	public static String getString(String key)
	{
		try
		{
			return Localizator.stripTranslatePrefix(RESOURCE_BUNDLE.getString(key));
		}
		catch (MissingResourceException ex)
		{
			// unknown keys are returned unchanged
			return key;
		}
	}

	public static String getString(String aKey, boolean aEscapeForMessageFormat) {
		String result = getString(aKey);
		if (aEscapeForMessageFormat) {
			result = Localizator.escapeForMessageFormat(result);
		}
		return result;
	}
	
	public static String format(String aKey, Object ... aParameter) {
		return MessageFormat.format(getString(aKey, true), aParameter);
	}
	
	public static ResourceBundle getBundle()
	{
		return RESOURCE_BUNDLE;
	}

	protected String _getPluginID() {
		return ProjectPlugin.PLUGIN_ID;
	}	

	public ImageDescriptor getImageDescriptorForKey(String key) {
		return getImageDescriptor(getString(key));
	}

	/**
	 * aBaseName is ignored; the same bundle is returned for any name.
	 */
	public ResourceBundle getResourceBundle(String aBaseName) {
		return RESOURCE_BUNDLE;
	}	
	
	// override PluginResources implementation
	@Override
	public ImageDescriptor getImageDescriptor(String imageFilePath) {
		ImageDescriptor result = super.getImageDescriptor(imageFilePath);
		if (result == null) {
			result = ImageDescriptor.createFromFile(Messages.class, imageFilePath);
		}
		return result;
	}	
}
