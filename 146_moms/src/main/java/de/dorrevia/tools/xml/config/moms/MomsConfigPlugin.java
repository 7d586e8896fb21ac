package de.dorrevia.tools.xml.config.moms;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the moms configuration plug-in: its state location and its icons.
 */
public class MomsConfigPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "de.dorrevia.tools.xml.config.moms"; //$NON-NLS-1$

	private static MomsConfigPlugin instance;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		instance = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		instance = null;
		super.stop(context);
	}

	public static MomsConfigPlugin getInstance() {
		return instance;
	}

	/**
	 * The image of the plug-in relative path, kept in the plug-in's image registry; null where the
	 * plug-in has no such image.
	 */
	public static Image getImage(String path) {
		ImageRegistry registry = instance.getImageRegistry();
		Image image = registry.get(path);
		if (image == null) {
			ImageDescriptor descriptor = getImageDescriptor(path);
			if (descriptor == null) {
				return null;
			}
			registry.put(path, descriptor);
			image = registry.get(path);
		}
		return image;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
