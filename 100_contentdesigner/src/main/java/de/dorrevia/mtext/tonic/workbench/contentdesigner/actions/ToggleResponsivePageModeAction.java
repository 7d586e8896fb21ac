/*
 * Check-box action that asks the designer controller to toggle responsive page mode. It holds no
 * checked-state logic of its own. run sends the TOGGLE_RESPONSIVE_PAGE_MODE action code with no
 * argument, and the controller works out the new mode.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Shell;

public class ToggleResponsivePageModeAction extends AbstractAction
{
  public static final String ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.toggleResponsivePageMode";
  private final ContentDesignerController mController;

  public ToggleResponsivePageModeAction(ContentDesignerController controller, Shell shell)
  {
    super(shell, Messages.getString("ToggleResponsivePageModeAction.label"), IAction.AS_CHECK_BOX);
    mController = controller;
    setImageDescriptor(ContentDesignerPlugin.getImageDescriptor("icons/responsivePage.gif"));
    setToolTipText(Messages.getString("ToggleResponsivePageModeAction.tooltip"));
    setActionDefinitionId(ACTION_DEFINITION_ID);
  }

  @Override
  public void run()
  {
    try
    {
      // The check box's own state is not passed along, so the controller decides the new mode.
      mController.performAction(ActionCode.TOGGLE_RESPONSIVE_PAGE_MODE, null);
    }
    catch (OperationFailedException e)
    {
      // A failed operation is only logged with its localized message. No dialog is shown, and run
      // does not change the check box.
      CommonPlugin.logError(this.getClass(), e.getLocalizedMessage());
    }
  }

  @Override
  protected boolean isContentModification()
  {
    // Switching page mode is reported as not modifying content.
    return false;
  }
}
