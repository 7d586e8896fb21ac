package de.dorrevia.mtext.workbench.doceditor;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

/**
 * Holds static help context ids for the documenteditor and its help pages.
 */
public class HelpIds {
	
	/* The prefix of all help context ids attached to plugin id */
	private static final String HELP_PLUGIN_ID = "de.dorrevia.mtext.workbench.product.";
	
	/* help context id for "new document" wizard's main page */
	public final static String ID_NewDocumentWizardMainPage = "ID_NewDocumentWizardMainPage";

	/**
	 * Returns the specified help context id qualified with the plugin id.
	 * @param contextId the help context id
	 * @return the 'fully qualified' help context id
	 */
	public static String qualifiedContextId(String contextId) {
		// No separator is added because the prefix already ends with a dot. For example,
		// "ID_NewDocumentWizardMainPage" becomes
		// "de.dorrevia.mtext.workbench.product.ID_NewDocumentWizardMainPage".
		return HELP_PLUGIN_ID + contextId;
	}

	/**
	 * Sets the specified help context id for the given control.
	 * @param control the control or {@code null}
	 * @param contextId the help context id (without prefix)
	 */
	public static void setHelpContextId(Control control, String contextId) {
		// A null control is ignored and no help is set.
		if(control != null) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(control, qualifiedContextId(contextId));
		}
	}
}
