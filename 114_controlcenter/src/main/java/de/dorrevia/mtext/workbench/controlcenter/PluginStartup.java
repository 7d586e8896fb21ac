package de.dorrevia.mtext.workbench.controlcenter;

import org.eclipse.ui.IStartup;

/**
 * Starts initialization of plugin upon eclipse startup.
 */
public class PluginStartup implements IStartup
{
    /**
     * The public no-argument constructor is required for instantiation from the extension
     * registry.
     */
    public PluginStartup()
    {
    }

    /**
     * Tell the real plug-in to start
     */
    public void earlyStartup() {
        ControlCenterPlugin.getDefault();
    }
}
