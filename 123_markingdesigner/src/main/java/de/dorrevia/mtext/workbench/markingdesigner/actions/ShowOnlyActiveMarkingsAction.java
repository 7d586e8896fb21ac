/*
 * Provides a check-box action that switches the editor between showing all markings and showing
 * only active ones. The checked state is not kept in the action: isChecked reads the editor's
 * flag, and run flips that flag and then fires a CHECKED change so that widgets bound to the
 * action update.
 */
package de.dorrevia.mtext.workbench.markingdesigner.actions;

import de.dorrevia.mtext.workbench.markingdesigner.Messages;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;

/**
 * Marking designer action to show only active markings.
 */
public class ShowOnlyActiveMarkingsAction extends AbstractMarkingDesignerAction
{

  /**
   * Constructor.
   * @param part workbench part
   */
  public ShowOnlyActiveMarkingsAction(IWorkbenchPart part)
  {
    // Check-box style, so the editor flag is shown as a check mark.
    super(part, AbstractMarkingDesignerAction.AS_CHECK_BOX);
  }
  
  public final static ActionFactory SHOW_ACTIVE_MARKINGS =
      new ActionFactory("show_active_markings") 
  {
    public IWorkbenchAction create(IWorkbenchWindow window)
    {
      if (window == null)
        throw new IllegalArgumentException();
      RetargetAction action = new RetargetAction(getId(), null,
          AbstractMarkingDesignerAction.AS_CHECK_BOX);
      action.setActionDefinitionId("de.dorrevia.mtext.workbench.markingdesigner.showActiveMarkings");
      
      window.getPartService().addPartListener(action);
      
      action.setText(Messages.getString("ShowOnlyActiveMarkingsAction.CAPTION"));
      action.setToolTipText(Messages.getString("ShowOnlyActiveMarkingsAction.HINT"));
      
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
    
    // The factory's id, so the placeholder retargets to this instance.
    setId(SHOW_ACTIVE_MARKINGS.getId());
    
    setText(Messages.getString("ShowOnlyActiveMarkingsAction.CAPTION"));
    setToolTipText(Messages.getString("ShowOnlyActiveMarkingsAction.HINT"));

    // Enabled from creation; calculateEnabled then ties enablement to having an editor.
    setEnabled(true);
  }

  /*
   * @see IAction#run
   */
  @Override
  public void run()
  {
    // Without an editor, nothing happens and no event is fired.
    if (mEditor != null)
    {
      boolean showOnlyActive = mEditor.isShowOnlyActiveMarkings();
      // Example: a flag of false becomes true, and the event below carries old false and new true.
      mEditor.setShowOnlyActiveMarkings(!showOnlyActive);
      
      // Needed because no checked state is set on the action itself; without this event, check
      // marks bound to the action would keep their old value.
      firePropertyChange(CHECKED, showOnlyActive, !showOnlyActive);
    }
  }

  /*
   * @see IAction#isChecked
   */
  @Override
  public boolean isChecked()
  {
    // False without an editor, otherwise the editor's current flag.
    return mEditor != null && mEditor.isShowOnlyActiveMarkings();
  }

  /*
   * @see AbstractMarkingDesignerAction#calculateEnabled
   */
  @Override
  protected boolean calculateEnabled()
  {
    // Enabled exactly when an editor is attached.
    if (mEditor != null)
      return true;
    else
      return false; 
  }

}
