/*
 * Plug-in activator for the debug bundle. On start it gives the editor UI the workbench resource
 * provider, registers a breakpoint listener that mirrors breakpoints into script files, and
 * publishes itself as the shared instance; stop undoes the listener and the instance. It also
 * caches bundle images in a registry bound to the default display. It holds three in-memory
 * preference flags and offers static helpers for logging and for reaching the active window, page
 * and shell.
 */
package de.dorrevia.mtext.workbench.debug;

import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.util.Policy;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class MTextDebugPlugin extends AbstractUIPlugin
{
  // The plug-in ID
  public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.debug";

  // The shared instance
  private static MTextDebugPlugin plugin;

  /**
   * The registry is tied to the default display and owns the images put into it, so callers of
   * getImage must not dispose what they get back.
   */
  private final ImageRegistry mImageRegistry = new ImageRegistry(Display.getDefault());

  /** Attributes of preferences shared between debug and presentation support */
  private boolean mShowEmptyValues;
  /**
   * Defaults: system field values are shown, while empty values and stop-on-error start as false;
   * none of the flags is persisted here.
   */
  private boolean mShowSystemFieldValues = true;
  private boolean mStopOnError;

  /** Launch configuration identifiers. */
  public static final String EXPLAIN_CONFIGURATION_ID = PLUGIN_ID + ".explainConfiguration";

  public static final String PREVIEW_CONFIGURATION_ID = PLUGIN_ID + ".previewConfiguration";

  public static final String CREATE_DOCUMENT_CONFIGURATION_ID = PLUGIN_ID
      + ".createDocumentConfiguration";

  /**
   * Kept in a field so that stop removes the same instance start registered.
   */
  private ScriptBreakpointListener mScriptBreakpointListener;

  /**
   * The constructor
   */
  public MTextDebugPlugin()
  {
  }

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
   */
  public void start(BundleContext context) throws Exception
  {
    // The base class is started before anything else, so the bundle is initialised before the
    // editor UI and the breakpoint manager are touched.
    super.start(context);

    // The launches explain and preview through the editor UI; as the document editor does, it is
    // given the workbench's provider, so it loads the configuration and fonts from the workspace.
    UI.getInstance().setResourceProviderFactory(null, CommonPlugin::getWorkbenchResourceProvider);

    mScriptBreakpointListener = new ScriptBreakpointListener();
    DebugPlugin.getDefault().getBreakpointManager()
        .addBreakpointListener(mScriptBreakpointListener);

    // Assigned last, so getDefault returns null until start has completed its registrations.
    plugin = this;
  }

  /*
   * (non-Javadoc)
   * @see
   * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
   */
  public void stop(BundleContext context) throws Exception
  {
    // Cleared first, so getDefault already returns null while shutdown is in progress.
    plugin = null;

    DebugPlugin.getDefault().getBreakpointManager()
        .removeBreakpointListener(mScriptBreakpointListener);

    super.stop(context);
  }

  /**
   * Returns the shared instance
   * 
   * @return the shared instance
   */
  public static MTextDebugPlugin getDefault()
  {
    return plugin;
  }

  /**
   * Utility method with conventions
   */
  public static void logError(Class className, String message, Throwable ex)
  {
    // The text is prefixed with Class.toString, so logging "Icon x not found!" from class a.B
    // gives "class a.B: Icon x not found!".
    Policy.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID,
        className + ": " + message, ex));
  }

  /**
   * Utility method with conventions
   */
  public static void logWarning(Class className, String message, Throwable ex)
  {
    Policy.getLog().log(new Status(IStatus.WARNING, PLUGIN_ID,
        className + ": " + message, ex));
  }

  public Image getImage(final String imageFilePath)
  {
    final ImageDescriptor imageDescriptor;

    // Fast path: an image already in the registry is returned as is.
    Image image = mImageRegistry.get(imageFilePath);
    if (image != null)
    {
      return image;
    }

    imageDescriptor = getImageDescriptor(imageFilePath);
    if (imageDescriptor == null)
    {
      // A missing icon is logged and null is returned, so callers must cope with null.
      logError(getClass(), "Icon " + imageFilePath + " not found!", null);

      return null;
    }

    // SWT images must be created on the display thread. Callers on any other thread hand creation
    // to the default display and wait for it with syncExec.
    if (Display.getCurrent() != Display.getDefault())
    {
      Display.getDefault().syncExec(new Runnable()
      {
        @Override
        public void run()
        {
          Image newImage;

          // Checked again on the display thread, because another caller may have stored the image
          // between the first lookup and this runnable.
          if (mImageRegistry.get(imageFilePath) != null)
          {
            return;
          }

          newImage = imageDescriptor.createImage();
          mImageRegistry.put(imageFilePath, newImage);
        }
      });

      // syncExec has returned by now, so the image stored by the runnable (or by the earlier
      // caller) can be read back.
      return mImageRegistry.get(imageFilePath);
    }
    else
    {
      Image newImage;

      newImage = imageDescriptor.createImage();
      mImageRegistry.put(imageFilePath, newImage);

      return newImage;
    }
  }

  public ImageDescriptor getImageDescriptor(String imageFilePath)
  {
    ImageDescriptor imageDescriptor;

    // The image is looked up in this plug-in's bundle first; if it is not found there, the path is
    // tried relative to this class.
    imageDescriptor = AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, imageFilePath);
    if (imageDescriptor == null)
      imageDescriptor = ImageDescriptor.createFromFile(MTextDebugPlugin.class, imageFilePath);

    return imageDescriptor;
  }

  /**
   * Preferences
   */
  public boolean isShowEmptyValues()
  {
    return mShowEmptyValues;
  }

  public void setShowEmptyValues(boolean showEmptyValues)
  {
    mShowEmptyValues = showEmptyValues;
  }

  public boolean isShowSystemFieldValues()
  {
    return mShowSystemFieldValues;
  }

  public void setShowSystemFieldValues(boolean showSystemFieldValues)
  {
    mShowSystemFieldValues = showSystemFieldValues;
  }

  public boolean isStopOnError()
  {
    return mStopOnError;
  }

  public void setStopOnError(boolean stopOnError)
  {
    mStopOnError = stopOnError;
  }

  /**
   * Returns the active workbench window.
   */
  public static IWorkbenchWindow getActiveWorkbenchWindow()
  {
    // Requires the plug-in to be started, because getDefault is null before start and after stop.
    return getDefault().getWorkbench().getActiveWorkbenchWindow();
  }

  public static IWorkbenchPage getActivePage()
  {
    // Returns null when the workbench has no active window, for example when called off the UI
    // thread.
    IWorkbenchWindow w = getActiveWorkbenchWindow();

    if (w != null)
    {
      return w.getActivePage();
    }

    return null;
  }

  public static Shell getActiveWorkbenchShell()
  {
    IWorkbenchWindow window = getActiveWorkbenchWindow();
    if (window != null)
    {
      return window.getShell();
    }

    return null;
  }
}
