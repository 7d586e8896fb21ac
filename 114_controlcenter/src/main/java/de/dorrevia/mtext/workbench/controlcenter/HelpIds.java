/*
 * Holds the short context help ids for the control center's dialogs, views, wizard pages and
 * actions, and attaches them to SWT controls. Callers pass one of these constants to
 * setHelpContextId, which runs it through qualifiedContextId to add the help prefix before
 * registering it with the workbench help system, so the constants themselves must stay
 * unqualified.
 */
package de.dorrevia.mtext.workbench.controlcenter;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

/**
 * Helper class for all context help context ids.
 *
 */
public class HelpIds {
    /**
     * Ends with a dot so that plain concatenation in qualifiedContextId yields a dotted, fully
     * qualified context id; note that it differs from ControlCenterPlugin.PLUGIN_ID.
     */
    private static final String HELP_PLUGIN_ID = "de.dorrevia.mtext.workbench.product.";

    /**
     * Each id below is only a suffix, and its qualified form is what the help system looks up, so
     * renaming a value changes which help context a control gets.
     */
    public static final String PACKAGE_ACTIVATION_DIALOG  ="ID_PackageActivationDialog";

    public static final String APPLICATION_PROPERTY_PAGE   = "ID_ApplicationPropertyPage";

    public static final String APPLICATION_FOLDERS_PROPERY_PAGE = "ID_ApplicationFoldersPropertyPage";

    public static final String APPLICATION_TEMPLATES_PROPERY_PAGE = "ID_ApplicationTemplatesPropertyPage";

    public static final String  SERVER_LOGIN_DIALOG = "ID_ServerLoginDialog";

    public static final String USER_SELECTION_DIALOG = "ID_UserSelectionDialog";

    public static final String  USER_RIGHTS_VIEW = "ID_UserRightsView";

    public static final String  SERVER_INFO_VIEW = "ID_ServerInfoView";

    public static final String  SERVER_DESCRIPTOR_VIEW = "ID_ServerDescriptorView";

    public static final String  PACKAGES_VIEW = "ID_PackagesView";

    public static final String  FOLDER_VIEW = "ID_FolderView";

    public static final String  DOCUMENTS_VIEW = "ID_DocumentsView";

    public static final String  CONTENTHUB_VIEW = "ID_ContentHubView";

    public static final String  NEW_PROJECT_WIZARD_DESCRIPTION_PAGE = "ID_NewProjectWizardDescriptionPage";

    public static final String  PACKAGE_WIZARD_SERVER_SELECTION_PAGE = "ID_PackageWizardServerSelectionPage";

    public static final String  PACKAGE_WIZARD_PREVIEW_PAGE = "ID_PackageWizardPreviewPage";

    public static final String  PACKAGE_WIZARD_RESOURCE_SELECTION_PAGE = "ID_PackageWizardResourceSelectionPage";

    public static final String  PACKAGE_IMPORT_WIZARD_SELECTION_PAGE = "ID_PackageImportWizardSelectionPage";

    public static final String  SERVER_DESCRIPTOR_WIZARD_SELECTION_PAGE = "ID_ServerDescriptorWizardSelectionPage";

    public static final String  CONNECT_SERVER_ACTION = "ID_ConnectServerAction";

    public static final String  DISCONNECT_SERVER_ACTION = "ID_DisconnectServerAction";

    public static final String  SEND_PACKAGES_ACTION = "ID_SendPackagesAction";

    public static final String  REMOVE_PACKAGES_ACTION = "ID_RemovePackagesAction";

    public static final String  CHANGE_ACTIVATION_DATE_ACTION = "ID_ChangeActivationDateAction";

    public static final String	DOCUMENT_SEARCH_FILTER_DIALOG = "ID_DocumentSearchFilterDialog";
    
    public static final String	ERASER_VIEW = "ID_EraserView";


    /**
     * For example, "ID_EraserView" becomes "de.dorrevia.mtext.workbench.product.ID_EraserView".
     */
    static public String qualifiedContextId(String id) {
        return HELP_PLUGIN_ID + id;
    }

    static public void setHelpContextId(Control control, String helpContextId)
    {
        // A null control is skipped without any error, so callers may pass a widget that was never
        // created.
        if (control != null) {
            PlatformUI.getWorkbench().getHelpSystem().setHelp(control,
                    qualifiedContextId(helpContextId));
        }
    }
}
