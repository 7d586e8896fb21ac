/*
 * Supplies this plugin's resource bundle and image descriptors, using the PluginResource class
 * both as the bundle name and as the fallback location for images.
 */
package de.dorrevia.mtext.workbench.searchtree;

import de.dorrevia.plugin.res.IPluginResources;
import de.dorrevia.plugin.res.PluginResources;

import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;

public class PluginResourceHelper extends PluginResources implements IPluginResources
{
  public ResourceBundle getResourceBundle(String bundle)
  {
    // The bundle argument is not used: the bundle is always the one named after PluginResource, in
    // the default locale.
    return ResourceBundle.getBundle(PluginResource.class.getName(), Locale.getDefault());
  }

  protected String _getPluginID()
  {
    return SearchTreePlugin.PLUGIN_ID;
  }

  @Override
  public ImageDescriptor getImageDescriptor(String imageFilePath)
  {
    ImageDescriptor result = super.getImageDescriptor(imageFilePath);
    // The path is resolved relative to PluginResource's class location only when the inherited
    // lookup returns null.
    if (result == null)
    {
      result = ImageDescriptor.createFromFile(PluginResource.class, imageFilePath);
    }
    return result;
  }
}
