/*
 * Provides the previous-page action of the marking designer. A static factory builds the
 * window-level retarget placeholder, and the editor-side instance, which gets the same id in init,
 * supplies the real behaviour. Enablement and execution each build a fresh PrevPageCommand for the
 * current editor and defer to its canExecute, so no command is kept between calls.
 */
package de.dorrevia.mtext.workbench.markingdesigner.actions;

import de.dorrevia.mtext.workbench.markingdesigner.MarkingDesignerPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.model.commands.PrevPageCommand;

import org.eclipse.gef.commands.Command;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;

/**
 * Marking designer action to select the previous page.
 */
public class PrevPageAction extends AbstractMarkingDesignerAction
{
  /**
   * Constructor.
   * @param part workbench part
   * @param style style: "IAction.AS_*"-constant
   */
  public PrevPageAction(IWorkbenchPart part, int style)
  {
    super(part, style);
  }

  /**
   * Constructor.
   * @param part workbench part
   */
  public PrevPageAction(IWorkbenchPart part)
  {
    super(part);
  }

  /**
   * Factory for the window's placeholder action. As a part listener it follows part activation and
   * hands off to the handler the active part registered under the same id, such as an instance of
   * this class.
   */
  public final static ActionFactory PREV_PAGE =
      new ActionFactory("prev_page") 
  {
    public IWorkbenchAction create(IWorkbenchWindow window)
    {
      // A window is required because the placeholder registers itself with the window's part
      // service.
      if (window == null)
        throw new IllegalArgumentException();
      RetargetAction action = new RetargetAction(getId(), null);
      // Links the placeholder to this command id so key bindings for it reach the action.
      action.setActionDefinitionId("de.dorrevia.mtext.workbench.markingdesigner.prevPage");
      window.getPartService().addPartListener(action);
      
      // Same icons and texts as init, so the placeholder looks the same before and after a handler
      // is attached.
      ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/prev.gif");
      action.setImageDescriptor(imgDesc);
      ImageDescriptor disabledImgDesc =
          MarkingDesignerPlugin.getImageDescriptor("icons/prev_disabled.gif");
      action.setDisabledImageDescriptor(disabledImgDesc);

      action.setText(Messages.getString("PrevPageAction.CAPTION"));
      action.setToolTipText(Messages.getString("PrevPageAction.HINT"));
      
      return action;
    }
  };

  /*
   * @see AbstractMarkingDesignerAction#init
   */
  @Override
  protected void init()
  {
    super.init();
    
    // Must equal the factory's id, otherwise the placeholder cannot find this instance as its
    // handler.
    setId(PREV_PAGE.getId());

    ImageDescriptor imgDesc = MarkingDesignerPlugin.getImageDescriptor("icons/prev.gif");
    setImageDescriptor(imgDesc);
    ImageDescriptor disabledImgDesc =
        MarkingDesignerPlugin.getImageDescriptor("icons/prev_disabled.gif");
    setDisabledImageDescriptor(disabledImgDesc);

    setText(Messages.getString("PrevPageAction.CAPTION"));
    setToolTipText(Messages.getString("PrevPageAction.HINT"));
    
    // Starts disabled; calculateEnabled decides once an editor is known.
    setEnabled(false);
  }

  /*
   * Create command.
   * @return command
   */
  private Command createPrevPageCommand()
  {
    // Without an editor there is no command; calculateEnabled reads this as disabled and run as a
    // no-op.
    if (mEditor == null)
      return null;
    return new PrevPageCommand(mEditor);
  }

  /*
   * @see AbstractMarkingDesignerAction#calculateEnabled
   */
  @Override
  protected boolean calculateEnabled()
  {
    Command cmd = createPrevPageCommand();
    if (cmd == null)
      return false;
    return cmd.canExecute();
  }

  /*
   * @see AbstractMarkingDesignerAction#run
   */
  @Override
  public void run()
  {
    Command cmd = createPrevPageCommand();
    // canExecute is checked again because this is a new command instance, built at run time rather
    // than when enablement was last calculated.
    if (cmd != null && cmd.canExecute())
      cmd.execute();
  }
}
