/*
 * Holds bare context help ids for the data mapping wizards and editors and attaches them to SWT
 * controls: setHelpContextId qualifies an id with the help plugin prefix and registers it with the
 * workbench help system.
 */
package de.dorrevia.mtext.workbench.datamapping;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

/**
 * Context help ID constants of the data mapping plugin.
 */
public class HelpIds {
	/**
	 * Id of the help plugin holding all help. */
	private static final String HELP_PLUGIN_ID = "de.dorrevia.mtext.workbench.product.";


	/**
	 * Each value equals its constant's name and is unqualified, so it must go through
	 * qualifiedContextId before the help system can resolve it.
	 */
	public static final String ID_NewDataBindingWizardMainPage = "ID_NewDataBindingWizardMainPage";

	public static final String ID_NewDataModelWizardMainPage = "ID_NewDataModelWizardMainPage";

	public static final String ID_NewDataSourceWizardMainPage = "ID_NewDataSourceWizardMainPage";

	public static final String ID_DataModelEditor = "ID_DataModelEditor";

	public static final String ID_DataMappingEditor = "ID_DataMappingEditor";

	public static final String ID_DataSplittingEditor = "ID_DataSplittingEditor";

	public static final String ID_NewDataMappingWizardMainPage = "ID_NewDataMappingWizardMainPage";

	public static final String ID_DataBindingEditor = "ID_DataBindingEditor";

	public static final String ID_MetadataEditor = "ID_MetadataEditor";

	public static final String ID_NewMetadataWizardMainPage = "ID_NewMetadataWizardMainPage";

	public static String qualifiedContextId(String contextId) {
		// HELP_PLUGIN_ID already ends in a dot, so "ID_DataModelEditor" becomes
		// "de.dorrevia.mtext.workbench.product.ID_DataModelEditor".
		return HELP_PLUGIN_ID + contextId;
	}

	/**
	 * A null control is skipped silently; otherwise a running workbench is needed, since
	 * PlatformUI.getWorkbench is called.
	 */
	public static void setHelpContextId(Control control, String contextId) {
		if (control != null) {

			PlatformUI.getWorkbench().getHelpSystem().setHelp(control, qualifiedContextId(contextId));
		}
	}
}
