/*
 * Plugin activator for the forms editor that keeps the running instance in a static field between
 * start and stop and offers static helpers for images, error logging and localized strings. The
 * localized-string helpers go through getDefault(), so they work only while the plugin is started;
 * before start or after stop getDefault() returns null and they throw a NullPointerException.
 * Error logging goes to the JFace Policy log as an ERROR status under PLUGIN_ID.
 */
package de.dorrevia.mtext.workbench.forms;

import de.dorrevia.mtext.workbench.common.resource.EditorPluginImageHelper;
import de.dorrevia.mtext.workbench.forms.parts.PolyNodeHandle;

import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.Policy;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class FormsEditorPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.forms";

	private final Localizator mLocalizator = Localizator.getInstance(PluginResource.class.getName());
	
	@Override
	public void start(BundleContext pContext) throws Exception {
		super.start(pContext);
		// Set only after super.start returns, so if the base start throws, getDefault() still
		// returns null.
		PLUGIN = this;
	}

	@Override
	public void stop(BundleContext pContext) throws Exception {
		PLUGIN = null;

		// The shared PolyNodeHandle point cursor is disposed while the bundle is still active,
		// before super.stop runs.
		PolyNodeHandle.disposePointCursor();
		
		super.stop(pContext);
	}

	// -----------------------------------------------------------------------------------
	// Static utils
	private static FormsEditorPlugin PLUGIN;

	public static FormsEditorPlugin getDefault() {
		return PLUGIN;
	}

	public static ImageDescriptor getImageDescriptor(String pPath) {
		return imageDescriptorFromPlugin(PLUGIN_ID, pPath);
	}

	public Localizator getLocalizator() {
		return mLocalizator;
	}

	public static void logError(String pDescription, String pMessage, Throwable pException) {
		// The logged text joins description and message with a colon, e.g. "Save: disk full".
		Policy.getLog().log(new Status(Status.ERROR, PLUGIN_ID, pDescription + ": " + pMessage, pException));
	}

	public static void logError(Class pClass, String pMessage, Throwable pException) {
		// pClass is concatenated through Class.toString, so the text reads like "class a.b.C:
		// message".
		Policy.getLog().log(new Status(Status.ERROR, PLUGIN_ID, pClass + ": " + pMessage, pException));
	}

	public static String getLocalizedString(String pResourceName) {
		return getDefault().getLocalizator().getString(pResourceName);
	}

	public static String getLocalizedString(String pResourceName, Object pParam) {
		return getDefault().getLocalizator().formatString(pResourceName, pParam);
	}

	public static String getLocalizedString(String pResourceName, Object[] pParams) {
		return getDefault().getLocalizator().formatString(pResourceName, pParams);
	}

	public static final String TEST_CONTENT_ERROR_MARKER = PLUGIN_ID + ".TestContentErrorMarker";
	
	public static Image getImage(String pResourceName) {
		// Image lookup is delegated to the helper instance obtained for PLUGIN_ID.
		EditorPluginImageHelper helper = EditorPluginImageHelper.getInstance(PLUGIN_ID);
		Image result = helper.getImage(pResourceName);
		return result;
	}
	
}
