package de.dorrevia.mtext.workbench.databinding;

import de.dorrevia.plugin.res.IPluginResources;
import de.dorrevia.plugin.res.PluginResources;

import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Helper class that will setup plugin image and property resources for the MText data binding plugin
 */
public class PluginResourceHelper extends PluginResources implements IPluginResources
{
	/**
	 * Always returns the resource bundle of {@link Messages}, regardless of the given bundle name.
	 */
	public ResourceBundle getResourceBundle(String bundleName)
	{
		// bundleName is ignored. The Messages bundle is always returned in the default locale.
		return ResourceBundle.getBundle(Messages.BUNDLE_NAME,Locale.getDefault());
	}


	protected String _getPluginID()
	{
		return DataBindingPlugin.PLUGIN_ID;
	}

	@Override
	public ImageDescriptor getImageDescriptor(String imageFilePath)
	{
		// When the plugin lookup returns null, the path is retried relative to the Messages class.
		ImageDescriptor result=super.getImageDescriptor(imageFilePath);

		if(result==null)
		{
			result=ImageDescriptor.createFromFile(Messages.class, imageFilePath);
		}

		return result;
	}
}
