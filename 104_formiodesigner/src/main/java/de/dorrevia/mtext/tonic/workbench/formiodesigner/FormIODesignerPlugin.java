package de.dorrevia.mtext.tonic.workbench.formiodesigner;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/*
 * Bundle-Activator for the FormIODesigner-Plugin.
 */
public class FormIODesignerPlugin extends AbstractUIPlugin
{
    /** The unique plugin id which corresponds to the bundle symbolic name */
    public static final String ID = "de.dorrevia.mtext.tonic.workbench.formIODesigner";

    /**
     * Set by start and reset to null by stop, so getContext returns null whenever the bundle is
     * not started.
     */
    private static BundleContext context;

    static BundleContext getContext()
    {
        return context;
    }

    @Override
    public void start(BundleContext bundleContext) throws Exception
    {
        super.start(bundleContext);

        // remember context and instance
        context = bundleContext;
        instance = this;
    }

    @Override
    public void stop(BundleContext bundleContext) throws Exception
    {
        // clear context and instance
        context = null;
        // Cleared before super.stop, so getInstance already returns null while the superclass
        // shuts down.
        instance = null;

        super.stop(bundleContext);
    }

    /**
     * Getter for the single instance of the {@link FormIODesignerPlugin} 
     * @return the plugin instance
     */
    public static FormIODesignerPlugin getInstance( )
    {
        // Null before start and after stop; callers must not keep the result across bundle
        // restarts.
        return instance;
    }
    
    private static FormIODesignerPlugin instance;
}
