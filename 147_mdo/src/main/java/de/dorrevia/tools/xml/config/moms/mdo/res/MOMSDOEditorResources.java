package de.dorrevia.tools.xml.config.moms.mdo.res;

import de.dorrevia.plugin.res.PluginResources;

import java.util.ResourceBundle;

/**
 * Resources of the MDO editor plugin. Bundles are looked up on the classpath under a fixed "res."
 * prefix.
 */
public class MOMSDOEditorResources extends PluginResources
{
  /**
   *  The plugin id of the corresponding plugin, this class is defined for.
   */
  public final static String PluginID          = "de.dorrevia.tools.xml.config.moms.mdo";


  /**
   *  Returns the plugin id for this class.
   */
  @Override
  protected String _getPluginID()
  {
    return PluginID;
  }


  /**
   *  Returns the resource bundle for the given resource file name.
   */
  @Override
  @SuppressWarnings("resource")
  public synchronized ResourceBundle getResourceBundle(String fileName)
  {
    ResourceBundle bundle;
    
    // For example, "messages" loads bundle "res.messages". If no such bundle exists, getBundle
    // throws MissingResourceException.
    bundle = ResourceBundle.getBundle("res." + fileName);

    return bundle;
  }

}
