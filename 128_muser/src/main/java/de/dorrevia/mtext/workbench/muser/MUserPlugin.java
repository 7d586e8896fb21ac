/*
 * Eclipse UI plugin activator that keeps the running instance in a static field between start and
 * stop, and offers static image lookups through the shared image helper for this plugin's ID.
 */
package de.dorrevia.mtext.workbench.muser;

import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class MUserPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.muser"; //$NON-NLS-1$

	private static MUserPlugin plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start succeeds, and cleared in stop before super.stop, so
		// getDefault returns null outside that window.
		plugin = this;
	}

	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Neither image lookup touches the stored instance; both rely only on PLUGIN_ID.
	 */
	public static Image getImage(String resource) {
		EditorPluginImageHelper editorPluginImageHelper = EditorPluginImageHelper.getInstance( PLUGIN_ID );
		Image result = editorPluginImageHelper.getImage(resource);
		return result;
	}
	
	public static ImageDescriptor getImageDescriptor(String resource) {
		EditorPluginImageHelper editorPluginImageHelper = EditorPluginImageHelper.getInstance( PLUGIN_ID );
		ImageDescriptor result = editorPluginImageHelper.getImageDescriptor(resource);
		return result;
	}

	public static MUserPlugin getDefault() {
		return plugin;
	}


}
