package de.dorrevia.mtext.workbench.searchtree;

import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;

/**
 * HelpIds
 *
 * Known help ids in the view plugin
 */
public class HelpIds
{
   private static final String HELP_PLUGIN_ID = "de.dorrevia.mtext.workbench.product.";

   public static final String NEW_SEARCH_TREE_WIZARD_MAIN_PAGE = "ID_NewSearchTreeWizardMainPage";
   public static final String ID_SearchTreeDialog = "ID_SearchTreeDialog";

   /**
    * Returns internal id with the addition of the plugin id
    * @param contextId Internal id
    * @return Qualified context id
    */
   public static String qualifiedContextId(String contextId)
   {
      // No separator is added, because the prefix already ends in a dot: ID_SearchTreeDialog
      // becomes "de.dorrevia.mtext.workbench.product.ID_SearchTreeDialog".
      return HELP_PLUGIN_ID + contextId;
   }

   /**
    * Sets the help id of the given control
    * @param control Control for which the help id is to set
    * @param contextId Internal id of the help entry
    */
   public static void setHelpContextId(Control control,String contextId)
   {
      // A null control is skipped without touching the workbench help system.
      if (control != null)
         PlatformUI.getWorkbench().getHelpSystem().setHelp(control,qualifiedContextId(contextId));
   }
}
