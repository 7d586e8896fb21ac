/*
 * Bundle activator for the plainmodel plugin. It defines the plugin ID and the two marker type IDs
 * derived from it, and it keeps a static reference to the running instance. The framework calls
 * start, which records the instance after the superclass start, and stop, which clears it before
 * the superclass stop. getDefault therefore returns null outside that window, while logError does
 * not depend on the instance at all.
 */
package de.dorrevia.mtext.workbench.plainmodel;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.util.Policy;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class PlainModelPlugin extends AbstractUIPlugin
{

//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------
// Attributes
//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------

    public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.plainmodel";
    /**
     * Marker IDs are built from the plugin ID, e.g.
     * "de.dorrevia.mtext.workbench.plainmodel.MTextFormatError".
     */
    public static final String ERROR_MARKER_ID = PLUGIN_ID + ".MTextFormatError";
    /**
     * Built the same way as ERROR_MARKER_ID, giving
     * "de.dorrevia.mtext.workbench.plainmodel.invalidCommandMarker".
     */
    public static final String INVALID_COMMAND_MARKER_ID = PLUGIN_ID + ".invalidCommandMarker";

    /**
     * Null before start completes and again once stop begins.
     */
    private static PlainModelPlugin plugin;

//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------
// Overridden class methods
//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------

    public PlainModelPlugin()
    {
        super();
    }

    public void start(BundleContext context) throws Exception
    {
        super.start(context);
        // Assigned only after super.start returns, so if the superclass start throws, getDefault
        // stays null.
        plugin = this;
    }

    public void stop(BundleContext context) throws Exception
    {
        // Cleared first, so getDefault already returns null while the superclass is shutting down.
        plugin = null;
        super.stop(context);
    }

//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------
// Public class methods
//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------

    public static PlainModelPlugin getDefault()
    {
        return plugin;
    }

//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------
// Class methods
//--------------------------------------------------------------------------------------------------
//--------------------------------------------------------------------------------------------------

    public static void logError(Class className, String message, Throwable ex)
    {
        // Logs through JFace's static Policy log, so it works even when getDefault is null. The
        // prefix is Class.toString, giving a message such as "class de.x.Foo: failed".
        Policy.getLog().log(new Status(Status.ERROR, PLUGIN_ID, className + ": " + message, ex));
    }

}
