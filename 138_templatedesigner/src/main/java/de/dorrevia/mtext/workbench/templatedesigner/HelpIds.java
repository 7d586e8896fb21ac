/*
 * Builds Eclipse help context ids by putting the product help plugin id in front of short ids, and
 * attaches them to SWT controls through the workbench help system; setHelpContextId gets its
 * prefix from qualifiedContextId.
 */
package de.dorrevia.mtext.workbench.templatedesigner;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

public class HelpIds {

	private static final String HELP_PLUGIN_ID = "de.dorrevia.mtext.workbench.product."; 
	
	public static final String ID_NewDynamicDocumentTemplateMainPage = "ID_NewDynamicDocumentTemplateMainPage"; 

	public static final String ID_DynamicDocumentTemplate = "ID_DynamicDocumentTemplate"; 
		
	/**
	 * Prefixes the product help plugin id, which already ends in a dot:
	 * "ID_DynamicDocumentTemplate" becomes
	 * "de.dorrevia.mtext.workbench.product.ID_DynamicDocumentTemplate".
	 */
	public static String qualifiedContextId(String contextId) {
		return HELP_PLUGIN_ID + contextId;
	}
		
	public static void setHelpContextId(Control control, String contextId) {
		// A null control is skipped without error, so callers may pass a widget that was never
		// created.
		if (control == null) {
			return;
		}
		PlatformUI.getWorkbench().getHelpSystem().setHelp(control, qualifiedContextId(contextId));
	}
	
}
