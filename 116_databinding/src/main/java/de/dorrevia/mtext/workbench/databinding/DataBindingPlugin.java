package de.dorrevia.mtext.workbench.databinding;

import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The main plugin class to be used in the desktop.
 */
public class DataBindingPlugin extends AbstractUIPlugin
{
	/** The plugin ID of the MText data binding plugin */
	public static final String PLUGIN_ID="de.dorrevia.mtext.workbench.databinding";
	/** The marker id for document data binding editor error markers */
	public static final String ERROR_CONFIG_MARKER_ID = "de.dorrevia.mtext.workbench.databinding.MTextSyntaxError";

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path.
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path)
	{
		// Resolves the path inside the bundle identified by PLUGIN_ID, so paths are relative to
		// this plugin's root and not to this class.
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * Returns the Image for the given resource
	 * @param resource The resource path
	 */
	public static Image getImage(String resource)
	{
		// Images are looked up through the helper keyed by PLUGIN_ID, so resource paths are taken
		// relative to this plugin.
		EditorPluginImageHelper helper=EditorPluginImageHelper.getInstance(PLUGIN_ID);

		Image result=helper.getImage(resource);

		return result;
	}
}
