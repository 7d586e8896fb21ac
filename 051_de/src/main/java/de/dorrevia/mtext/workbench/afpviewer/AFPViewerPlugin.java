package de.dorrevia.mtext.workbench.afpviewer;

import de.dorrevia.mtext.workbench.afpviewer.preferences.AFPViewerPreferences;
import de.dorrevia.mtext.workbench.afpviewer.spi.PlatformContext;

import java.util.Objects;
import java.util.ServiceLoader;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

/**
 * Activator class for <code>de.dorrevia.mtext.workbench.afpviewer</code> PlugIn
 * defining useful static access to functions like asking for an image, a font,
 * the preferences or the platform context.
 * 
 */
public class AFPViewerPlugin extends AbstractUIPlugin
{
    // Root path for images (icons) in the plug-in
    private static final String IMAGE_RESOURCES = "resources/";

    // Plug In ID for this class
    public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.afpviewer";

    /**
     * Resolved from OSGi when the class loads and used to locate images. The class must be loaded
     * from a bundle; otherwise getBundle yields null and class initialisation fails.
     */
    static final String BUNDLE_SYMBOLIC_NAME =
        FrameworkUtil.getBundle(AFPViewerPlugin.class).getSymbolicName();

    // Marker ids for error markers
    public static final String AFP_RENDERING_ERROR_MARKER_ID =
        "de.dorrevia.mtext.workbench.afpviewer.AFPRenderingError";

    public static final String AFP_STRUCTURE_ERROR_MARKER_ID =
        "de.dorrevia.mtext.workbench.afpviewer.AFPStructureError";

    public static final String AFP_VALIDATION_ERROR_MARKER_ID =
        "de.dorrevia.mtext.workbench.afpviewer.AFPValidationError";

    /**
     * Shared by every instance and used by the static image and font accessors.
     */
    private static final AFPViewerResourceManager AFPVIEWER_RESOURCE_MANAGER = new AFPViewerResourceManager();

    /**
     * The custom workspace preferences
     */
    private final AFPViewerPreferences mAFPViewerPreferences = new AFPViewerPreferences(
        getPreferenceStore());

    /**
     * The default singleton instance
     */
    private static AFPViewerPlugin mInstance;

    /**
     * A reference to the current platform context
     */
    private PlatformContext mPlatformContext;

    /**
     * Called when this plug-in is started
     * 
     * @param context
     *            the OSGi bundle context
     */
    @Override
    public void start(BundleContext context) throws Exception
    {
        // The superclass is started before the instance is published.
        super.start(context);

        // Published before the platform context is loaded, so until start finishes
        // getPlatformContext returns null. If ServiceLoader finds no PlatformContext provider,
        // next() throws NoSuchElementException and start fails with mInstance already set. If
        // there are several providers, only the first is used.
        mInstance = this;

        // Obtain PlugIn specific platform context
        mPlatformContext = ServiceLoader.load(PlatformContext.class).iterator()
            .next();

        // Inform platform context that bundle was started
        mPlatformContext.onBundleStart();
    }

    /**
     * Called when this plug-in is stopped
     * 
     * @param context
     *            the OSGi bundle context
     */
    @Override
    public void stop(BundleContext context) throws Exception
    {
        // Cleared before super.stop. After this, getPreferences, getPlatformContext and logError
        // throw NullPointerException because getDefault returns null.
        mInstance = null;
        super.stop(context);
    }

    /**
     * Obtain the singleton PlugIn instance
     * 
     * @return PlugIn instance
     */
    public static AFPViewerPlugin getDefault()
    {
        return mInstance;
    }

    /**
     * Prefix added to every image path, e.g. "x.png" becomes "resources/x.png".
     */
    private static final String ICONS_DIRECTORY = "resources/";

    /**
     * Obtain an {@link ImageDescriptor} for an image in the Plug-In.
     * 
     * @param path
     *            path of icon to obtain descriptor for
     * @return image descriptor for icon or <code>null</code> if icon does not
     *         exist
     */
    public static ImageDescriptor getImageDescriptor(String path)
    {
        Objects.requireNonNull(path);

        // Only creates a descriptor; unlike getImage, nothing is registered or cached.
        return AbstractUIPlugin.imageDescriptorFromPlugin(BUNDLE_SYMBOLIC_NAME,
            ICONS_DIRECTORY + path);
    }

    /**
     * Obtains an image from this plug-in
     * 
     * @param path
     *            relative path of icon or image to obtain
     * @return {@link Image} for specified path
     */
    public static Image getImage(String path)
    {
        Objects.requireNonNull(path);

        // Goes through the shared manager, which also registers the descriptor in the JFace image
        // registry.
        return AFPVIEWER_RESOURCE_MANAGER.getImage(ICONS_DIRECTORY + path);
    }

    public static Font getFont(FontData fontData)
    {
        return AFPVIEWER_RESOURCE_MANAGER.getFont(fontData);
    }

    /**
     * Obtains the Preferences stored for the Plug In
     */
    public static AFPViewerPreferences getPreferences()
    {
        return getDefault().mAFPViewerPreferences;
    }

    /**
     * Obtain the platform context for the Plug In
     * 
     * @return {@link PlatformContext}
     */
    public static PlatformContext getPlatformContext()
    {
        return getDefault().mPlatformContext;
    }

    /**
     * Logs an error through the platform context.
     * 
     * @param sourceClass
     *            class that caused the error to occur
     * @param text
     *            text error message
     * @param throwable
     *            exception causing the error (will be logged too)
     */
    public static void logError(Class sourceClass, String text,
        Throwable throwable)
    {
        getDefault().mPlatformContext.logError(sourceClass, text, throwable);
    }

    /**
     * Logs an error through the platform context.
     * 
     * @param sourceClass
     *            class that caused the error to occur
     * @param text
     *            text error message
     */
    public static void logError(Class sourceClass, String text)
    {
        getDefault().mPlatformContext.logError(sourceClass, text);
    }
}
