/*
 * Supplies plugin resources from PluginResource: the bundle lookup ignores the requested name and
 * always answers with PluginResource for the default locale, and image lookup asks the superclass
 * first, then loads the path relative to PluginResource.
 */
package de.dorrevia.mtext.workbench.datadictionary.classic;

import de.dorrevia.plugin.res.IPluginResources;
import de.dorrevia.plugin.res.PluginResources;

import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Plugin resources backed by {@link PluginResource}.
 */
public class PluginResourceHelper extends PluginResources implements
		IPluginResources {
	/* (non-Javadoc)
	 * @see de.dorrevia.plugin.res.IPluginResources#getResourceBundle(java.lang.String)
	 */
	public ResourceBundle getResourceBundle(String bundleName) {
		// The bundleName argument is not used.
		return ResourceBundle.getBundle(
			PluginResource.class.getName(),
			Locale.getDefault());
	}	

	/**
	 * Returns the plugin id.
	 * @return the plugin id.
	 */
	protected String _getPluginID() {
		return DataDictionaryClassic.PLUGIN_ID;
	}
	
	/* (non-Javadoc)
	 * @see de.dorrevia.plugin.res.PluginResources#getImageDescriptor(java.lang.String)
	 */
	public ImageDescriptor getImageDescriptor(String imageFilePath) {
		// Only a null from the superclass triggers the fallback.
		ImageDescriptor result = super.getImageDescriptor(imageFilePath);
		if (result == null) {
			result = ImageDescriptor.createFromFile(PluginResource.class, imageFilePath);
		}
		return result;
	}
}
