package de.dorrevia.mtext.workbench.datadictionary;

import de.dorrevia.plugin.res.IPluginResources;
import de.dorrevia.plugin.res.PluginResources;

import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Default implementation of the IPluginResources class that helps loading
 * images and access a list resource bundle. This class returns the
 * PluginResource bundle for this plugin.
 * 
 */

public class PluginResourceHelper extends PluginResources implements IPluginResources {
	/**
	 * Returns the plugin's resource bundle
	 * @see de.dorrevia.plugin.res.IPluginResources#getResourceBundle(java.lang.String)
	 */
	public ResourceBundle getResourceBundle(String bundleName) {
		// bundleName is ignored. The PluginResource bundle is always returned, for the default
		// locale.
		return ResourceBundle.getBundle(PluginResource.class.getName(), Locale.getDefault());
	}

	/**
	 * Returns the plugins id
	 * @see de.dorrevia.plugin.res.PluginResources#_getPluginID()
	 */
	protected String _getPluginID() {
		return DataDictionary.PLUGIN_ID;
	}
	
	@Override
	public ImageDescriptor getImageDescriptor(String imageFilePath) {
	    // If the inherited lookup yields null, the path is loaded relative to the PluginResource
	    // class.
	    ImageDescriptor result = super.getImageDescriptor(imageFilePath);
	    if (result == null) {
	        result = ImageDescriptor.createFromFile(PluginResource.class, imageFilePath);
	    }
	    return result;
	}

}
