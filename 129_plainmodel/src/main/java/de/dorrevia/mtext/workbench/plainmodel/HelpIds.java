package de.dorrevia.mtext.workbench.plainmodel;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

/**
 * Context help IDs for the plainmodel plugin
 */
public class HelpIds
{

//--------------------------------------------------------------------------------------------------
// Class fields
//--------------------------------------------------------------------------------------------------

    private static final String HELP_PLUGIN_ID = "de.dorrevia.mtext.workbench.product."; //$NON-NLS-1$

//--------------------------------------------------------------------------------------------------
// Public class constants
//--------------------------------------------------------------------------------------------------

    public static final String MODEL_SOURCE_CODE_EDITOR                   = "ID_ModelSourceCodeEditor"; //$NON-NLS-1$
    /**
     * Each ID is only a suffix. qualifiedContextId prepends the product prefix, giving e.g.
     * "de.dorrevia.mtext.workbench.product.ID_ModelOverviewPage".
     */
    public static final String MODEL_OVERVIEW_PAGE                        = "ID_ModelOverviewPage"; //$NON-NLS-1$

//--------------------------------------------------------------------------------------------------
// Class methods
//--------------------------------------------------------------------------------------------------

    /**
     * Returns the context ID fully qualified with the bundle ID.
     */
    public static String qualifiedContextId(String contextId)
    {
        // The prefix already ends with a dot, so contextId must not start with one.
        return HELP_PLUGIN_ID + contextId;
    }

    /**
     * Sets the given context help ID to the specified control.
     */
    public static void setHelpContextId(Control control, String contextId)
    {
        // A null control is silently ignored, so callers need not check first.
        if (control != null)
            PlatformUI.getWorkbench().getHelpSystem().setHelp(control, qualifiedContextId(contextId));
    }

}
