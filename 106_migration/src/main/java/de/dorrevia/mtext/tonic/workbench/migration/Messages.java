package de.dorrevia.mtext.tonic.workbench.migration;

import de.dorrevia.mtext.workbench.common.MessageHelper;

import java.util.ResourceBundle;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Messages and images of the migration wizard and handler (bundle messages.properties beside this
 * class, images in the plug-in). Written from its callers: no part holds it; the converter's own
 * messages are in convert.Messages.
 */
public class Messages {
	private static final String PLUGIN_ID = "de.dorrevia.mtext.tonic.workbench.migration"; //$NON-NLS-1$
	private static final String BUNDLE_NAME = "de.dorrevia.mtext.tonic.workbench.migration.messages"; //$NON-NLS-1$
	private static final MessageHelper HELPER = new MessageHelper(ResourceBundle.getBundle(BUNDLE_NAME));

	private Messages() {
	}

	public static String getString(String key) {
		return HELPER.getString(key);
	}

	public static String format(String key, Object... parameters) {
		return HELPER.format(key, parameters);
	}

	/** The image at the plug-in relative path, or null when the plug-in holds none there. */
	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(PLUGIN_ID, path);
	}
}
