package de.dorrevia.mtext.workbench.styles;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.util.Policy;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class StyleLayoutPlugin extends AbstractUIPlugin {

   public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.style";

   private static StyleLayoutPlugin plugin;

   @Override
   public void start(BundleContext context) throws Exception {
      super.start(context);
      // Set only after super.start succeeds, so getDefault returns null until the plug-in is
      // started.
      plugin = this;
   }

   @Override
   public void stop(BundleContext context) throws Exception {
      // Cleared before super.stop, so callers stop seeing the instance before shutdown begins.
      plugin = null;
      super.stop(context);
   }

   public static StyleLayoutPlugin getDefault() {
      return plugin;
   }

   public static void logError(String className, String message, Throwable ex) {
      CommonPlugin.logError(className, message, ex);
      // The error goes to the CommonPlugin log and to the JFace log, with the class name as
      // prefix, e.g. "Messages: <message>".
      Policy.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, className + ": " + message, ex));
   }

   public static void logError(Class clazz, String message, Throwable ex) {
      CommonPlugin.logError(clazz, message, ex);
      // Only the JFace log receives the entry here; the CommonPlugin log got it above.
      Policy.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, clazz.getName() + ": " + message, ex));
   }

   /**
    * Retrieve an image of this plug-in for a given path.
    * 
    * @param resource
    *           path relative to the plug-in root folder.
    * @return image for the given path.
    */
   public static Image getImage(String resource) {
      // The helper is looked up by this plug-in's id, so resource paths are relative to this
      // plug-in.
      EditorPluginImageHelper editorPluginImageHelper = EditorPluginImageHelper.getInstance(StyleLayoutPlugin.PLUGIN_ID);
      Image result = editorPluginImageHelper.getImage(resource);
      return result;
   }

}
