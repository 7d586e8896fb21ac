package de.dorrevia.plugin.res;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.swt.graphics.Image;

/**
 * Images of a plug-in, found by their path inside the plug-in that {@link #_getPluginID()} names;
 * subclasses give the plug-in's resource bundles.
 */
public abstract class PluginResources implements IPluginResources {

	/**
	 * The symbolic name of the plug-in that holds the images.
	 */
	protected abstract String _getPluginID();

	@Override
	public ImageDescriptor getImageDescriptor(String imageFilePath) {
		if (imageFilePath == null) {
			return null;
		}
		return ResourceLocator.imageDescriptorFromBundle(_getPluginID(), imageFilePath).orElse(null);
	}

	/**
	 * Images are created once per plug-in and path and kept in JFace's image registry.
	 */
	@Override
	public Image getImage(String imageFilePath) {
		if (imageFilePath == null) {
			return null;
		}
		String key = _getPluginID() + ":" + imageFilePath;
		ImageRegistry registry = JFaceResources.getImageRegistry();
		Image image = registry.get(key);
		if (image == null) {
			ImageDescriptor descriptor = getImageDescriptor(imageFilePath);
			if (descriptor == null) {
				return null;
			}
			registry.put(key, descriptor);
			image = registry.get(key);
		}
		return image;
	}
}
