package de.dorrevia.tools.xml.config.moms.res;

import de.dorrevia.plugin.res.PluginResources;

import java.util.ResourceBundle;

/**
 * MOMS configuration editor resources.
 * 
 */
public class MOMSEditorResources extends PluginResources {

	/**
	 * Plugin id. This is the same as the bundle's symbolic name.
	 */
	public static final String PluginID = "de.dorrevia.tools.xml.config.moms"; 
		
	@Override
	protected String _getPluginID() {
		return PluginID;
	}

	/**
	 * The "res." prefix is added here, so bundleName must be passed without it. A missing bundle
	 * makes getBundle throw MissingResourceException.
	 */
	@Override
	public synchronized ResourceBundle getResourceBundle(String bundleName) {
	    // strings are in res subfolder
		ResourceBundle resourceBundle = ResourceBundle.getBundle("res." + bundleName); 
		
		return resourceBundle;
	}
}
