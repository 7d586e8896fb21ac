package de.dorrevia.mtext.workbench.project;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.util.Policy;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

// CSOFF: MagicNumberCheck
/**
 * Eclipse plugin class specific for MTeXt Project feature.
 */
public class ProjectPlugin extends AbstractUIPlugin
{
	public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.project"; //$NON-NLS-1$

	// The shared instance.
	private static ProjectPlugin plugin;
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// getDefault returns null before start has finished and again once stop begins.
		plugin = this;
	}

	/*
	 * @see AbstractUIPlugin#stop
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the plugin instance.
	 */
	public static ProjectPlugin getDefault() {
		return plugin;
	}
	
	/**
	 * Writes to both the CommonPlugin log and the JFace Policy log. The status text is "aContext:
	 * aMessage".
	 */
	public static void logError(String aContext, String aMessage, Throwable aThrowable) {

		CommonPlugin.logError(aContext, aMessage, aThrowable);
		
		Policy.getLog().log(
				new Status(IStatus.ERROR, PLUGIN_ID, aContext + ": " + aMessage, aThrowable));
	}

	public static void logError(Class aClass, String aMessage, Throwable aThrowable) {
		CommonPlugin.logError(aClass, aMessage, aThrowable);
		// CommonPlugin receives the error here; the JFace log gets it with the class name as context.
		Policy.getLog().log(
				new Status(IStatus.ERROR, PLUGIN_ID, aClass.getName() + ": " + aMessage, aThrowable));
	}	
	
	// CSOFF: DesignForExtensionCheck
	public static Image getImage(String aResource) {
		// Images are looked up through the helper registered for PLUGIN_ID.
		EditorPluginImageHelper editorPluginImageHelper= 
			EditorPluginImageHelper.getInstance(PLUGIN_ID);
		Image result = editorPluginImageHelper.getImage(aResource);			
		return result;
	}
	// CSON: DesignForExtensionCheck
}

// CSON: MagicNumberCheck
