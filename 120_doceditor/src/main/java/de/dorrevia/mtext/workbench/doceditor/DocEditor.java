package de.dorrevia.mtext.workbench.doceditor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.Policy;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plugin class for {@code de.dorrevia.mtext.workbench.doceditor}.
 */
public class DocEditor extends AbstractUIPlugin {

	/**
	 * The plugin id.
	 */
	public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.doceditor";

	/**
	 * The id of the marker type for format errors in mtext documents.
	 */
	public static final String ERROR_MARKER_ID = PLUGIN_ID + ".MTextFormatError";

	/* The plugin instance */
	private static DocEditor plugin;

	/**
	 * Creates the {@code DocEditor} plugin.
	 */
	public DocEditor() {
		// The platform creates the plugin, and getDefault returns this instance until stop clears
		// it.
		plugin = this;
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// This is set after the superclass start and holds for the whole JVM. stop never resets
		// it.
		System.setProperty("dorrevia.env.singlethreadui", "true");
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The instance is cleared before the superclass stop, so getDefault already returns null
		// while the bundle shuts down.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the {@code DocEditor} plugin instance.
	 * @return the instance
	 */
	public static DocEditor getDefault() {
		return plugin;
	}

	/**
	 * Returns an image description for an image file in this plugin.
	 * 
	 * @param path the image file path relative to this plugin.
	 * @return an image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	/**
	 * Logs an exception error during an action.
	 * @param className the class implementing the action (passed by value {@code XXX.class})
	 * @param message the error message
	 * @param ex the exception that was thrown
	 */
	public static void logError(@SuppressWarnings("rawtypes") Class className, String message, Throwable ex) {
		// The class's toString is used as the prefix, so the message reads like "class a.B:
		// message".
		Policy.getLog().log(new Status(IStatus.ERROR, DocEditor.PLUGIN_ID, className + ": " + message, ex));
	}

}
