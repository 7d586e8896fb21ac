package de.dorrevia.mtext.workbench.datamapping;

import de.dorrevia.plugin.res.IPluginResources;
import de.dorrevia.plugin.res.PluginResources;

import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Helper class for the resources of the plugin
 * e.g. label and icons.
 *
 */
public class PluginResourceHelper extends PluginResources implements IPluginResources {


	public ResourceBundle getResourceBundle(String bundleName) {
		// bundleName is ignored. The Messages bundle in the default locale is always returned.
		return ResourceBundle.getBundle(Messages.BUNDLE_NAME, Locale.getDefault());
	}

	protected String _getPluginID() {
		return DataMappingPlugin.PLUGIN_ID;
	}

	@Override
	public ImageDescriptor getImageDescriptor(String imageFilePath) {
		ImageDescriptor result = super.getImageDescriptor(imageFilePath);
		/* if the image is not found try to find it relative to the messages class. */
		if (result == null) {
			// Fallback lookup relative to the Messages class. This path is only reached when the
			// base lookup returned null.
			result = ImageDescriptor.createFromFile(Messages.class, imageFilePath);
		}
		return result;
	}

}
