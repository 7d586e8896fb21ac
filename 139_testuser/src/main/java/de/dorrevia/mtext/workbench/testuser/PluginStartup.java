package de.dorrevia.mtext.workbench.testuser;

import org.eclipse.ui.IStartup;

/**
 * Starting this plugin by the startup extension point of the plugin.
 */
public class PluginStartup implements IStartup
{
    /**
     * Forces the plugin to start, so the test user handler registers its listeners without waiting
     * for a view or editor to load the plugin.
     */
    @Override
    public void earlyStartup()
    {
        // calling a method in the plugin activator will start the plugin.
        TestUserPlugin.getDefault();
    }
}
