package de.dorrevia.mtext.tonic.workbench.responsivelayoutdesigner;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the responsive layout designer plug-in; the designer keeps its sash weights in its
 * preference store. Written from its callers: no part holds it.
 */
public class ResponsiveLayoutDesignerPlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "de.dorrevia.mtext.tonic.workbench.responsiveLayoutDesigner"; //$NON-NLS-1$
	private static ResponsiveLayoutDesignerPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	public static ResponsiveLayoutDesignerPlugin getDefault() {
		return plugin;
	}
}
