/*
 * Provides a check-box action that switches the editor between showing all modifications and
 * showing only active ones. The action stores no checked state of its own: isChecked reads the
 * editor's flag, and run inverts that flag and then fires a CHECKED change so that widgets bound
 * to the action pick up the new state.
 */
package de.dorrevia.mtext.workbench.markingdesigner.actions;

import de.dorrevia.mtext.workbench.markingdesigner.Messages;

import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.RetargetAction;

/**
 * Marking designer action to show only active modifications.
 */
public class ShowOnlyActiveModificationsAction extends AbstractMarkingDesignerAction
{

  /**
   * Constructor.
   * @param part workbench part
   */
  public ShowOnlyActiveModificationsAction(IWorkbenchPart part)
  {
    // Check-box style, so the editor flag appears as a check mark.
    super(part, AbstractMarkingDesignerAction.AS_CHECK_BOX);
  }
  
  public final static ActionFactory SHOW_ACTIVE_MODIFICATIONS =
      new ActionFactory("show_active_modifications") 
  {
    public IWorkbenchAction create(IWorkbenchWindow window)
    {
      if (window == null)
        throw new IllegalArgumentException();
      RetargetAction action = new RetargetAction(getId(), null,
          AbstractMarkingDesignerAction.AS_CHECK_BOX);
      action.setActionDefinitionId("de.dorrevia.mtext.workbench.markingdesigner.showActiveModifications");
      
      window.getPartService().addPartListener(action);
      
      action.setText(Messages.getString("ShowOnlyActiveModificationsAction.CAPTION"));
      action.setToolTipText(Messages.getString("ShowOnlyActiveModificationsAction.HINT"));
      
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
    
    // Same id as the factory, so the placeholder routes to this instance.
    setId(SHOW_ACTIVE_MODIFICATIONS.getId());
    
    setText(Messages.getString("ShowOnlyActiveModificationsAction.CAPTION"));
    setToolTipText(Messages.getString("ShowOnlyActiveModificationsAction.HINT"));

    // Enabled from creation; calculateEnabled later ties enablement to having an editor.
    setEnabled(true);
  }

  /*
   * @see IAction#run
   */
  @Override
  public void run()
  {
    // Without an editor, run does nothing and fires no event.
    if (mEditor != null)
    {
      boolean showOnlyActive = mEditor.isShowOnlyActiveModifications();
      // Example: a flag of true becomes false, and the event below reports old true and new false.
      mEditor.setShowOnlyActiveModifications(!showOnlyActive);
      
      // Required because the action sets no checked state itself; without this event, bound check
      // marks would keep showing the previous value.
      firePropertyChange(CHECKED, showOnlyActive, !showOnlyActive);
    }
  }

  /*
   * @see IAction#isChecked
   */
  @Override
  public boolean isChecked()
  {
    // False without an editor, otherwise whatever the editor currently reports.
    return mEditor != null && mEditor.isShowOnlyActiveModifications();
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
