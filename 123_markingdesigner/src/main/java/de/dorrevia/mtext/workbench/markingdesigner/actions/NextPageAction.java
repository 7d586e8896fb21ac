package de.dorrevia.mtext.workbench.markingdesigner.actions;

import de.dorrevia.mtext.workbench.markingdesigner.MarkingDesignerPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.commands.NextPageCommand;

import org.eclipse.gef.commands.Command;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;

/**
 * This action shows the next page of the current view.
 * 
 */
public class NextPageAction extends AbstractMarkingDesignerAction
{
  /**
   * An action factory to be used outside of selection related actions.
   */

  public static final ActionFactory NEXT_PAGE = new ActionFactory("next_page")
  {
    // Builds a retarget action with no behaviour of its own. It forwards to the handler that the
    // active part registers under the id "next_page". A null window is rejected.
    public IWorkbenchAction create(IWorkbenchWindow window)
    {
      if (window == null)
      {
        throw new IllegalArgumentException();
      }

      RetargetAction action = new RetargetAction(getId(), null);
      // The command id that key bindings use to reach this action.
      action.setActionDefinitionId("de.dorrevia.mtext.workbench.markingdesigner.nextPage");

      // Lets the action follow part activation and pick up the active part's handler.
      window.getPartService().addPartListener(action);

      ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/next.gif");
      action.setImageDescriptor(imgDesc);

      ImageDescriptor disabledImgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/next_disabled.gif");
      action.setDisabledImageDescriptor(disabledImgDesc);

      action.setText(Messages.getString("NextPageAction.CAPTION"));
      action.setToolTipText(Messages.getString("NextPageAction.HINT"));

      return action;
    }
  };

  /**
   * Initializes the action with the part of the referenced editor.
   * 
   * @param part
   *          The action's referenced editor.
   */
  public NextPageAction(IWorkbenchPart part)
  {
    super(part);
  }

  /**
   * Initializes the action with the part of the referenced editor.
   * 
   * @param part
   *          The action's referenced editor.
   */
  public NextPageAction(IWorkbenchPart part, int style)
  {
    super(part, style);
  }

  /**
   * @see org.eclipse.gef.ui.actions.WorkbenchPartAction#init()
   */
  protected void init()
  {
    super.init();

    // Uses the factory's id so the retarget action finds this handler.
    setId(NEXT_PAGE.getId());

    ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/next.gif");
    setImageDescriptor(imgDesc);

    ImageDescriptor disabledImgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/next_disabled.gif");
    setDisabledImageDescriptor(disabledImgDesc);

    setText(Messages.getString("NextPageAction.CAPTION"));
    setToolTipText(Messages.getString("NextPageAction.HINT"));
    // Starts disabled until enablement is calculated.
    setEnabled(false);
  }

  /**
   * A fresh command is built on every call. Without an editor there is none, and the action stays
   * disabled.
   */
  private Command createNextPageCommand()
  {
    if (mEditor == null)
      return null;
    return new NextPageCommand(mEditor);
  }

  /**
   * Initializes the action's enabled state.
   * 
   * @see AbstractMarkingDesignerAction#calculateEnabled()
   */
  protected boolean calculateEnabled()
  {
    // Enabled exactly when a next-page command could run now.
    Command cmd = createNextPageCommand();
    if (cmd == null)
    {
      return false;
    }
    return cmd.canExecute();
  }

  /**
   * Executes the action.
   * 
   * @see org.eclipse.jface.action.Action#run()
   */
  public void run()
  {
    Command cmd = createNextPageCommand();
    // canExecute is checked again because state may have changed since enablement was computed.
    // The command runs directly, without a command stack.
    if (cmd != null && cmd.canExecute())
      cmd.execute();
  }
}
