package de.dorrevia.mtext.workbench.pclviewer;

import de.dorrevia.mtext.workbench.pclviewer.preferences.PCLViewerPreferences;
import de.dorrevia.mtext.workbench.pclviewer.spi.PlatformContext;

import java.util.Objects;
import java.util.ServiceLoader;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * The plug-in.
 */
public class PCLViewerPlugin extends AbstractUIPlugin {

  /**
   * The class must be loaded by an OSGi bundle. Otherwise getBundle yields null and class
   * initialisation fails.
   */
  private static final String BUNDLE_SYMBOLIC_NAME =
      FrameworkUtil.getBundle(PCLViewerPlugin.class).getSymbolicName();
  public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.pclviewer";
  public static final String ICONS_DIRECTORY = "src/main/resources/";
  public static final String FONTS_DIRECTORY = "src/main/resources/fonts/";

  // The shared instance
  private static PCLViewerPlugin mInstance;
  // Platform-Context, der beim Start über den ServiceLoader geladen wird
  private PlatformContext mPlatformContext;

  // Preferences:
  private final PCLViewerPreferences mPCLViewerPreferences =
      new PCLViewerPreferences(getPreferenceStore());

  public PCLViewerPlugin() {
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
   */
  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    mInstance = this;

    // Takes the first PlatformContext provider. With none, next() throws NoSuchElementException
    // and start fails. With several, ServiceLoader order decides.
    mPlatformContext = ServiceLoader.load(PlatformContext.class).iterator().next();
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
   */
  @Override
  public void stop(BundleContext context) throws Exception {
    // After stop, getDefault returns null, so getPlatformContext and getPreferences throw
    // NullPointerException.
    mInstance = null;
    super.stop(context);
  }

  /**
   * Returns an image descriptor for the image file at the given plug-in relative path.
   *
   * @param path the path
   * @return the image descriptor
   */
  public static ImageDescriptor getImageDescriptor(String path) {
    Objects.requireNonNull(path);
    // The path is relative to the bundle root below ICONS_DIRECTORY. For example, "x.png" becomes
    // "src/main/resources/x.png".
    return AbstractUIPlugin.imageDescriptorFromPlugin(BUNDLE_SYMBOLIC_NAME,
        PCLViewerPlugin.ICONS_DIRECTORY + path);
  }

  /**
   * Liefert den {@link PlatformContext} zurück.
   *
   * @return der beim Start geladene PlatformContext
   */
  public static PlatformContext getPlatformContext() {
    // Only valid between start and stop.
    return getDefault().mPlatformContext;
  }

  /**
   * Returns the shared instance.
   */
  public static PCLViewerPlugin getDefault() {
    return mInstance;
  }

  public static PCLViewerPreferences getPreferences() {
    return getDefault().mPCLViewerPreferences;
  }

  /**
   * lädt die Schriftart mit dem angegebenen Namen in den SWT-Kontext.
   */
  public static boolean loadFont(String name) {
    // Must run on the SWT UI thread, since Display.getCurrent() is null elsewhere. The font path
    // is a plain file path.
    return Display.getCurrent().loadFont(PCLViewerPlugin.FONTS_DIRECTORY + name);
  }
}
