/*
 * Builds fully qualified workbench help context ids by putting a fixed namespace prefix in front
 * of a bare id, and attaches such an id to an SWT control through the platform help system.
 */
package de.dorrevia.mtext.workbench.watermark;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

//------------------------------------------------------------------------------

public class HelpIds
{
    /**
     * Ends with a dot so a bare id can be appended, e.g. "ID_NewWatermarkWizardMainPage" becomes
     * "de.dorrevia.mtext.workbench.product.ID_NewWatermarkWizardMainPage".
     */
    private static final String HELP_PLUGIN_ID = "de.dorrevia.mtext.workbench.product."; //$NON-NLS-1$

    /**
     * This is a bare id without the namespace, so pass it to setHelpContextId or
     * qualifiedContextId rather than registering it directly.
     */
    public static final String NEW_WATERMARK_WIZARD_MAIN_PAGE =
        "ID_NewWatermarkWizardMainPage";

    //--------------------------------------------------------------------------

    public static String qualifiedContextId (String contextId)
    {
        return HELP_PLUGIN_ID + contextId;
    }

    //--------------------------------------------------------------------------

    public static void setHelpContextId (Control control, String contextId)
    {
        // PlatformUI.getWorkbench() throws IllegalStateException when no workbench is running, so
        // this can only be called inside the running workbench UI.
        PlatformUI.getWorkbench().getHelpSystem().setHelp(
            control, qualifiedContextId(contextId)
        );
    }

    //--------------------------------------------------------------------------

}
