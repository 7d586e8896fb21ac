package de.dorrevia.mtext.tonic.workbench.layoutdesigner;

import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/*
 * The activator class controls the plug-in life cycle
 */
public class LayoutDesignerPlugin extends AbstractUIPlugin {
  public final static String PLUGIN_ID = "de.dorrevia.mtext.tonic.workbench.layoutDesigner";
  private static LayoutDesignerPlugin plugin;


  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
   */
  @Override
  public void start(BundleContext context) throws Exception {
    // The superclass is started before the shared instance is published.
    super.start(context);
    plugin = this;
    // Makes this bundle's class loader available to ServiceRegistry for as long as the plug-in is
    // active.
    ServiceRegistry.addClassLoader(getClass().getClassLoader());
  }


  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
   */
  @Override
  public void stop(BundleContext context) throws Exception {
    // Undoes start in reverse order: the class loader is removed first, then the instance is
    // cleared, then the superclass is stopped.
    ServiceRegistry.removeClassLoader(getClass().getClassLoader());
    plugin = null;
    super.stop(context);
  }


  /**
   * Returns the shared instance
   */
  public static LayoutDesignerPlugin getDefault() {
    // This is null before start and after stop.
    return plugin;
  }


  /**
   * Returns an image descriptor for the image file at the given plug-in relative path
   */
  public static ImageDescriptor getImageDescriptor(String path) {
    return imageDescriptorFromPlugin(PLUGIN_ID, path);
  }

  /**
   * Return an image identified by the specified path.
   *
   * @param path    path to the image resource
   * @return image object
   */
  public static Image getImage(String path) {
    EditorPluginImageHelper editorPluginImageHelper = EditorPluginImageHelper.getInstance(PLUGIN_ID);
    Image result = editorPluginImageHelper.getImage(path);
    return result;
  }

}
