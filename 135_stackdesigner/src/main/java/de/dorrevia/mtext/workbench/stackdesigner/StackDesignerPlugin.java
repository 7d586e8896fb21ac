package de.dorrevia.mtext.workbench.stackdesigner;

import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;

import javax.swing.UIManager;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.Policy;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * <p>
 * Is the main plugin class for plugin with ID <code>de.dorrevia.mtext.workbench.stackdesigner</code>.
 * 
 */
public class StackDesignerPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.stackdesigner"; //$NON-NLS-1$

	// The shared instance.
	private static StackDesignerPlugin plugin;

	/**
	 * Command and state ID pairs; each toggle handler passes one pair to
	 * AbstractToggleStateHandler.
	 */
	public static final String COMMANDSTATE_LINK_WITH_SELECTION = PLUGIN_ID + ".linkWithSelectionState";

	public static final String COMMAND_LINK_WITH_SELECTION = PLUGIN_ID + ".commands.linkWithSelection";

	public static final String COMMANDSTATE_LINK_WITH_SELECTION_CASCADES_VIEW = PLUGIN_ID + ".cascadesview.linkWithSelectionState";

	public static final String COMMAND_LINK_WITH_SELECTION_CASCADES_VIEW = PLUGIN_ID + ".cascadesview.commands.linkWithSelection";

	public static final String COMMANDSTATE_PINNED_TO_SELECTION = PLUGIN_ID + ".pinToSelectionState";

	public static final String COMMAND_PIN_TO_SELECTION = PLUGIN_ID + ".commands.pinToSelection";

	public static final String COMMAND_TOGGLE_AUTOLAYOUT = PLUGIN_ID + ".cascadesview.commands.toggleAutoLayout";

	public static final String COMMANDSTATE_TOGGLE_AUTOLAYOUT = PLUGIN_ID + ".cascadesview.toggleAutoLayoutState";

	/**
	 * The constructor sets the system look and feel.
	 */
	public StackDesignerPlugin() {
		try {
			// Sets the Swing look and feel for any Swing content. Any failure is ignored, so
			// plugin construction never fails here and the default look and feel stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (final Exception e) {
			// ignore
		}
	}

	/**
	 * Writes an error to the error log of Eclipse based on given values.
	 * 
	 * @param className Is the class defining the error.
	 * @param message   The error message string.
	 * @param ex        Is an exception may be null, if no exception exists.
	 */
	public static void logError(final String className, final String message, final Throwable ex) {
		// The log text reads "className: message"; ex may be null.
		Policy.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, className + ": " + message, ex)); //$NON-NLS-1$
	}

	/**
	 * Writes an error to the error log of Eclipse based on given values.
	 * 
	 * @param className Is the class defining the error.
	 * @param message   The error message string.
	 * @param ex        Is an exception may be null, if no exception exists.
	 */
	public static void logError(final Class<?> className, final String message, final Throwable ex) {
		// Concatenation uses Class.toString, so the text starts with "class " and the full name,
		// e.g. "class a.B: message".
		Policy.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID, className + ": " + message, ex)); //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.
	 * BundleContext)
	 */
	@Override
	public void start(final BundleContext context) throws Exception {
		super.start(context);
		// Set only after super.start returns, so getDefault stays null if startup throws.
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(final BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault no longer hands out an instance that is being
		// stopped.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance.
	 */
	public static StackDesignerPlugin getDefault() {
		// Null before start and after stop.
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given plug-in relative
	 * path.
	 * 
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(final String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public static Image getImage(final String resource) {
		// Goes through the shared helper for this plugin ID.
		final EditorPluginImageHelper editorPluginImageHelper = EditorPluginImageHelper.getInstance(PLUGIN_ID);
		final Image result = editorPluginImageHelper.getImage(resource);
		return result;
	}
}
