package de.dorrevia.mtext.tonic.workbench.uicontributiondesigner;

import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the UI contribution designer plug-in; the actions and edit parts load its icons
 * through it. Written from its callers: no part holds it.
 */
public class Activator extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "de.dorrevia.mtext.tonic.workbench.uicontributiondesigner";
	private static Activator plugin;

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

	public static Activator getDefault() {
		return plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public static Image getImage(String path) {
		return EditorPluginImageHelper.getInstance(PLUGIN_ID).getImage(path);
	}
}
