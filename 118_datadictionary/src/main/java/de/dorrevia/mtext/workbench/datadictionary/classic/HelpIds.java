/*
 * Builds fully qualified help context ids by putting a fixed product prefix in front of short ids,
 * and attaches them to SWT controls through the workbench help system; a null control is silently
 * skipped.
 */
package de.dorrevia.mtext.workbench.datadictionary.classic;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

/**
 * Help ids used by data dictionary classic.
 *
 */
public class HelpIds {
	/**
	 * The trailing dot lets the qualified id read
	 * "de.dorrevia.mtext.workbench.product.ID_NewVariableWizard".
	 */
	private static final String HELP_PLUGIN_ID = "de.dorrevia.mtext.workbench.product.";
	
	public static final String NEW_VARIABLE_WIZARD = "ID_NewVariableWizard";
	public static final String DATA_DICTIONARY_IMPORT_WIZARD = "ID_DataDictionaryImportWizard";
	
	/**
	 * Plain concatenation with no separator added, so the prefix's own trailing dot is what
	 * separates it from ids such as NEW_VARIABLE_WIZARD.
	 */
	public static String qualifiedContextId(String contextId) {
		return HELP_PLUGIN_ID + contextId;
	}
	
	public static void setHelpContextId(Control control, String contextId) {
		if (control != null) {
			PlatformUI.getWorkbench().getHelpSystem().setHelp(control, qualifiedContextId(contextId));
		}
	}
}
