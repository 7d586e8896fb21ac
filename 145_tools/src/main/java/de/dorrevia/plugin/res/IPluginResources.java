package de.dorrevia.plugin.res;

import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

/**
 * The images and message bundles of one plug-in.
 */
public interface IPluginResources {

	/**
	 * The image at the path inside the plug-in, or null where the plug-in has none there.
	 */
	ImageDescriptor getImageDescriptor(String imageFilePath);

	/**
	 * The shared image at the path inside the plug-in, or null; it must not be disposed.
	 */
	Image getImage(String imageFilePath);

	/**
	 * The plug-in's resource bundle of the given base name.
	 */
	ResourceBundle getResourceBundle(String baseName);
}
