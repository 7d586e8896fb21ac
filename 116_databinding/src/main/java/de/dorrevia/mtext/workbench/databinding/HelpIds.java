package de.dorrevia.mtext.workbench.databinding;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

/**
 * Provides static method for help context ids for the MText data binding plugin
 */
public class HelpIds
{
	/** All help ids need to be prefixed with plugin name */
	private static final String HELP_PLUGIN_ID = "de.dorrevia.mtext.workbench.product.";

	/**
	 * These ids have no prefix; pass them through qualifiedContextId or setHelpContextId before
	 * handing them to the help system.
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

	/**
	 * Returns the qualified help id for the given id
	 */
	public static String qualifiedContextId(String contextId)
	{
		// Example: ID_DataModelEditor becomes
		// "de.dorrevia.mtext.workbench.product.ID_DataModelEditor". The prefix already ends in a
		// dot, so contextId must not start with one.
		return HELP_PLUGIN_ID+contextId;
	}

	/**
	 * This will set the contextId as the ContextId for the given control.
	 * Supports null for the control, this will do nothing
	 */
	public static void setHelpContextId(Control control,String contextId)
	{
		// A null control is accepted so callers can pass widgets that may not have been created.
		if(control==null)
		{
			return;
		}

		PlatformUI.getWorkbench().getHelpSystem().setHelp(control,qualifiedContextId(contextId));
	}
}
