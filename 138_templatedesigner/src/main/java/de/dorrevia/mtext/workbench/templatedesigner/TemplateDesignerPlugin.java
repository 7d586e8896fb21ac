package de.dorrevia.mtext.workbench.templatedesigner;

import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class TemplateDesignerPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.templatedesigner";
	
	/** Id of the marker on template files - the marker indicates an error in the data model. */
	public static final String ERROR_MARKER_ID = PLUGIN_ID + ".templateDataModelError";

	/**
	 * Set only between start and stop, so getDefault returns null before the bundle starts and
	 * after it stops.
	 */
	private static TemplateDesignerPlugin plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Published only after super.start has completed.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop so that no caller obtains a plugin that is shutting down.
		plugin = null;
		super.stop(context);
	}

	public static TemplateDesignerPlugin getDefault() {
		return plugin;
	}

	/**
	 * The path is resolved inside this bundle. The result is null if no image exists there.
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * Get the image for the given resource.
	 * 
	 * @param resource
	 *            the resource to get the image for
	 * @return the image
	 */
	public static Image getImage(String resource) {
		// The image comes from the helper instance for PLUGIN_ID, not from this plugin object.
		EditorPluginImageHelper editorPluginImageHelper = EditorPluginImageHelper
				.getInstance(PLUGIN_ID);
		Image result = editorPluginImageHelper.getImage(resource);
		return result;

	}
}
