/*
 * Gathers the help context IDs for the model designer's editors, wizards, property pages and
 * dialogs, and attaches them to SWT controls through the workbench help system. setHelpContextId
 * turns a short ID into a qualified one with qualifiedContextId and registers it for the given
 * control.
 */
package de.dorrevia.mtext.workbench.modeldesigner;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

public class HelpIds
{
    /**
     * The trailing dot means that simply appending a short ID gives a qualified context ID.
     */
    private static final String HELP_PLUGIN_ID = "de.dorrevia.mtext.workbench.product.";

    // generelle Hilfe zu Componenten
    public static final String MODEL_OVERVIEW_PAGE = "ID_ModelOverviewPage";        
    public static final String MODEL_SOURCE_CODE_EDITOR = "ID_ModelSourceCodeEditor";
    public static final String MODEL_DIALOG_EDITOR = "ID_ModelDesignerDialogEditor";
    public static final String NEW_MODEL_WIZARD_MAIN_PAGE = "ID_NewModelWizardMainPage";
    public static final String NEW_PROCEDURE_WIZARD_MAIN_PAGE = "ID_NewModelWizardMainPage";
    
    /**
     * One property-page ID for each dialog component type, plus one for the dialog itself.
     */
    public static final String CHECKBOX_PROPERTIES = "ID_CheckboxProperties";
    public static final String DATEFIELD_PROPERTIES = "ID_DateFieldProperties"; 
    public static final String EDITFIELD_PROPERTIES = "ID_EditFieldProperties";
    public static final String COMBOBOX_PROPERTIES = "ID_ComboboxProperties";
    public static final String LISTBOX_PROPERTIES = "ID_ListboxProperties";
    public static final String MEMOFIELD_PROPERTIES = "ID_MemoFieldProperties";
    public static final String RADIOGROUP_PROPERTIES = "ID_RadioGroupProperties";
    public static final String PUSHBUTTON_PROPERTIES = "ID_PushbuttonProperties";    
    public static final String MODEL_DIALOG_PROPERTIES = "ID_ModelDialogProperties";
    public static final String LABEL_PROPERTIES = "ID_LabelProperties";
    public static final String IMAGE_PROPERTIES = "ID_ImageProperties";
    public static final String BEVEL_PROPERTIES = "ID_BevelProperties";
    
    /**
     * In this group the constant names match their string values.
     */
    public static final String ID_DefaultValueDialog = "ID_DefaultValueDialog";
    public static final String ID_GlobaleVariables = "ID_GlobaleVariables";
    public static final String ID_CheckVariables = "ID_CheckVariables";
    public static final String ID_ComponentOrderDialog = "ID_ComponentOrderDialog";
    public static final String ID_EditFieldTarget="ID_EditFieldTarget";
    
    /**
     * Joins prefix and ID without checks, e.g. "ID_LabelProperties" becomes
     * "de.dorrevia.mtext.workbench.product.ID_LabelProperties".
     */
    public static String qualifiedContextId(String contextId)
    {
        return HELP_PLUGIN_ID + contextId;
    }

    /**
     * PlatformUI.getWorkbench() is called here, so this needs a running workbench. The context ID
     * is qualified before it is registered.
     */
    public static void setHelpContextId(Control control, String contextId)
    {
    	// A null control is skipped without an error, so no help is registered and nothing is
    	// thrown.
    	if (control != null)
            PlatformUI.getWorkbench().getHelpSystem().setHelp(control, qualifiedContextId(contextId));
    }

}
