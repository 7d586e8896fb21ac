package de.dorrevia.mtext.workbench.datadictionary;

import org.eclipse.ui.IStartup;

/**
 * This class is called by the startup extension point
 * to initialize the data dictionary at eclipse startup.
 */
public class PluginStartup implements IStartup {

	@Override
    public void earlyStartup() {
	    // The result is discarded. This throws NullPointerException if the plugin has not started.
	    DataDictionary.getDefault().getIndexer();
    }
}
