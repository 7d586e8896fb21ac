package de.dorrevia.mtext.tonic.workbench.defaultstylesdesigner;

import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the default styles designer plug-in; its pages load their icons through it. Written
 * from its callers: no part holds it.
 */
public class DefaultStylesDesignerPlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "de.dorrevia.mtext.tonic.workbench.defaultStylesDesigner"; //$NON-NLS-1$
	private static DefaultStylesDesignerPlugin plugin;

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

	public static DefaultStylesDesignerPlugin getDefault() {
		return plugin;
	}

	public static Image getImage(String path) {
		return EditorPluginImageHelper.getInstance(PLUGIN_ID).getImage(path);
	}
}
