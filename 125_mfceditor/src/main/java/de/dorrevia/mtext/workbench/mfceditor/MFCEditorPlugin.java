package de.dorrevia.mtext.workbench.mfceditor;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.util.Policy;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Activator for MFCEditor bundle.
 */
public class MFCEditorPlugin extends AbstractUIPlugin {
	/**
	 * The plug-in ID
	 */
	public static final String PLUGIN_ID = "de.dorrevia.mtext.workbench.mfceditor"; //$NON-NLS-1$

	/**
	 * Logs an error stearing the provided class, message and exception.
	 */
	@SuppressWarnings("unchecked")
	public static void logError(Class className, String message, Throwable ex) {
		// The class prints through its toString, so the message starts with "class " plus the
		// qualified name and ": ", e.g. "class a.B: text".
		Policy.getLog().log(new Status(IStatus.ERROR, PLUGIN_ID,
				className + ": " + message, ex)); //$NON-NLS-1$
	}

}
