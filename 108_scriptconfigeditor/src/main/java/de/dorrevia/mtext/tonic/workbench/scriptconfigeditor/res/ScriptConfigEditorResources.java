/*
 * Gives the PluginResources base its plugin ID and loads resource bundles whose base name has res.
 * in front.
 */
package de.dorrevia.mtext.tonic.workbench.scriptconfigeditor.res;

import de.dorrevia.plugin.res.PluginResources;

import java.util.ResourceBundle;

/**
 * Script config editor plugin resources.
 */
public class ScriptConfigEditorResources extends PluginResources {

   public static final String PluginID = "de.dorrevia.mtext.tonic.workbench.scriptConfigEditor";

   protected String _getPluginID() {
      return PluginID;
   }

   public synchronized ResourceBundle getResourceBundle(String bundleName) {
      // For example, bundleName messages is looked up as res.messages.
      String base = "res." + bundleName;
      ResourceBundle bundle = ResourceBundle.getBundle(base);
      return bundle;
   }

}
