/*
 * Eclipse UI plug-in activator that keeps a static handle to the running instance between start
 * and stop and supplies the toolbar icons. The seven icon descriptors are created once, when the
 * class loads, from paths resolved next to this class. getImageDescriptor instead finds other
 * images inside the bundle through the plug-in ID.
 */
package de.dorrevia.mtext.workbench.imageinspector;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class ImageInspectorPlugin extends AbstractUIPlugin
{
   /**
    * Passed to imageDescriptorFromPlugin, so it must equal the bundle's symbolic name or every
    * lookup through getImageDescriptor finds nothing.
    */
   public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.imageinspector";

   /**
    * createFromFile resolves a relative name such as icons/zoomall.gif against this class's
    * package, so the icons folder must sit beside it on the class path.
    */
   public static final ImageDescriptor ICON_VIEW_ALL =
      ImageDescriptor.createFromFile(ImageInspectorPlugin.class, "icons/zoomall.gif");
   public static final ImageDescriptor ICON_FIT_WIDTH =
      ImageDescriptor.createFromFile(ImageInspectorPlugin.class, "icons/zoomwidth.gif");
   public static final ImageDescriptor ICON_ZOOM_100 =
      ImageDescriptor.createFromFile(ImageInspectorPlugin.class, "icons/zoom100.gif");
   public static final ImageDescriptor ICON_ZOOM_IN =
      ImageDescriptor.createFromFile(ImageInspectorPlugin.class, "icons/zoomin.gif");
   public static final ImageDescriptor ICON_ZOOM_OUT =
      ImageDescriptor.createFromFile(ImageInspectorPlugin.class, "icons/zoomout.gif");
   public static final ImageDescriptor ICON_NEXT_PAGE =
      ImageDescriptor.createFromFile(ImageInspectorPlugin.class, "icons/nextpage.png");
   public static final ImageDescriptor ICON_PREVIOUS_PAGE =
      ImageDescriptor.createFromFile(ImageInspectorPlugin.class, "icons/prevpage.png");

   /**
    * Shared singleton: set in start, cleared in stop, null at any other time.
    */
   private static ImageInspectorPlugin plugin;

   public ImageInspectorPlugin()
   {
   }

    public void start(BundleContext context) throws Exception
    {
        // The framework's own start runs before the instance is published, so getDefault never
        // hands out a half-started plug-in.
        super.start(context);
        plugin = this;
    }

    public void stop(BundleContext context) throws Exception
    {
        // Cleared before the framework shutdown runs, so callers stop getting the instance while
        // it is being stopped.
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns null before start and after stop, so callers must handle that case.
     */
    public static ImageInspectorPlugin getDefault()
    {
        return plugin;
    }

   public static ImageDescriptor getImageDescriptor(String path)
   {
      // Can return null when the bundle or the path cannot be found.
      return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
   }
}
