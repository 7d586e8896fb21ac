package de.dorrevia.mtext.workbench.common;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

/**
 * Centralized holder to the help ids used within the MText workbench plugin
 */
public class HelpIds {
    /**
     * Ends with a dot because qualifiedContextId appends the id directly, e.g. "ID_SearchDialog"
     * becomes "de.dorrevia.mtext.workbench.product.ID_SearchDialog".
     */
    private static final String HELP_PLUGIN_ID = "de.dorrevia.mtext.workbench.product."; //$NON-NLS-1$

    public static final String SEARCH_DIALOG = "ID_SearchDialog"; //$NON-NLS-1$
    public static final String DATE_TIME_DIALOG = "ID_DateTimeDialog"; //$NON-NLS-1$
    public static final String ID_SyntaxTreeView = "ID_SyntaxTreeView"; //$NON-NLS-1$
    public static final String ID_VariableEditor = "ID_VariableEditor"; //$NON-NLS-1$
    public static final String ID_VariableView = "ID_VariableView"; //$NON-NLS-1$
    public static final String ID_FileSelection = "ID_FileSelection"; //$NON-NLS-1$
    public static final String ID_GraphicsView = "ID_GraphicsView"; //$NON-NLS-1$
    public static final String APPLICATION_DATA_PROVISIONING_PROPERTY_PAGE = "ID_ApplicationDataProvisioningPropertyPage"; //$NON-NLS-1$

    public static String qualifiedContextId(String contextId) {
        return HELP_PLUGIN_ID + contextId;
    }

    /**
     * Sets the help id to the passed control under the workbench plugin namespace
     * 
     * @param control
     * @param contextId
     */
    public static void setHelpContextId(Control control, String contextId) {
        // A null control is ignored rather than passed to the help system.
        if (control != null) {
            PlatformUI.getWorkbench().getHelpSystem().setHelp(control, qualifiedContextId(contextId));
        }
    }
}
