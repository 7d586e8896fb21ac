package de.dorrevia.mtext.workbench.markingdesigner;

import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;
import de.dorrevia.mtext.workbench.markingdesigner.preferences.CommandDefaultValueStore;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

import java.io.IOException;

import javax.swing.UIManager;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.Policy;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class to be used in the desktop.
 */
public class MarkingDesignerPlugin extends AbstractUIPlugin
{

  // The plug-in ID
  public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.markingdesigner";

  // The shared instance.
  private static MarkingDesignerPlugin plugin;

  private Context mContext;

  private CommandDefaultValueStore mDefaultValueStore;

  /**
   * The constructor.
   */
  public MarkingDesignerPlugin()
  {
    // use the native look and feel
    try
    {
      // Any failure here is swallowed. Swing then keeps the look and feel it already had, and
      // plugin construction still succeeds.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception e)
    {
      // ignore
    }
  }

  /**
   * The context is loaded on the first call only. If loading fails, the error is logged and null
   * is returned, and the field stays null. Each later call then tries to load it again.
   */
  public Context getContext()
  {
    if (mContext == null)
    {
      try
      {
        mContext = SerieMContext.getInstance();
      }
      catch (ContextException e)
      {
        logError(getClass(), "Unable to load context serie_m.ini", e);
      }
    }
    return mContext;
  }

  public static void logError(String className, String message,
      Throwable exception)
  {
    Policy.getLog().log(
                        new Status(IStatus.ERROR, PLUGIN_ID, className + ": "
                                                             + message,
                            exception));
  }

  /**
   * The prefix is the Class's toString(), so a message reads "class a.b.Foo: text". The String
   * overload would give "a.b.Foo: text".
   */
  public static void logError(Class className, String message,
      Throwable exception)
  {
    Policy.getLog().log(
                        new Status(IStatus.ERROR, PLUGIN_ID, className + ": "
                                                             + message,
                            exception));
  }

  /**
   * This method is called upon plug-in activation
   */
  public void start(BundleContext context) throws Exception
  {
    super.start(context);
    // Set only after super.start returns, so getDefault() returns null until activation has
    // finished. stop() clears it before the superclass shuts down.
    plugin = this;
  }

  /**
   * This method is called when the plug-in is stopped
   */
  public void stop(BundleContext context) throws Exception
  {
    plugin = null;
    super.stop(context);
  }

  /**
   * Returns the shared instance.
   */
  public static MarkingDesignerPlugin getDefault()
  {
    return plugin;
  }

  /**
   * Returns an image descriptor for the image file at the given plug-in
   * relative path.
   * 
   * @param path
   *          the path
   * @return the image descriptor
   */
  public static ImageDescriptor getImageDescriptor(String path)
  {
    return imageDescriptorFromPlugin(PLUGIN_ID, path);
  }

  /**
   * Gets an image with a given resource identifier. This method returns an image related to the
   * current bundle.
   * 
   * @param resource
   *          The resource path.
   * @return Returns the image.
   */

  public static Image getImage(String resource)
  {
    EditorPluginImageHelper editorPluginImageHelper = EditorPluginImageHelper.getInstance(PLUGIN_ID);
    Image result = editorPluginImageHelper.getImage(resource);
    return result;
  }

  /**
   * The store is created lazily on top of the plugin preference store. If load() fails, the error
   * is logged but the store is still cached and returned, and load is not retried.
   */
  public CommandDefaultValueStore getCommandDefaultValueStore()
  {
    if (mDefaultValueStore == null)
    {
      mDefaultValueStore = new CommandDefaultValueStore(getPreferenceStore());
      try
      {
        mDefaultValueStore.load();
      }
      catch (IOException e)
      {
        logError(getClass(), e.getMessage(), e);
      }
    }
    return mDefaultValueStore;
  }

}
