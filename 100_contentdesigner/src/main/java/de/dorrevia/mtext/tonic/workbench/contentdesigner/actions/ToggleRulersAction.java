/*
 * Check-box action that shows or hides the content designer page's rulers under a busy cursor. The
 * constructor seeds the checked state from the caller's visibility flag. run does not read that
 * state; it calls the page's toggle, so the page decides the new visibility from its own state.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * The <code>ToggleRulersAction</code> allows the user to show and hide the
 * rulers.
 */
public class ToggleRulersAction extends AbstractAction
{
  public static final String ACTION_DEFINITION_ID = "de.dorrevia.mtext.tonic.workbench.contentdesigner.toggleRulers";
  private ContentDesignerPage mContentDesignerPage;

  public ToggleRulersAction(ContentDesignerPage contentDesignerPage, boolean isRulersVisible)
  {
    // There is no setChecked override here, so the tooltip stays the same when the checked state
    // changes.
    super(contentDesignerPage.getShell(), Messages.getString("ContentDesignerPage.ToggleRulersTitle"), IAction.AS_CHECK_BOX);
    setActionDefinitionId(ACTION_DEFINITION_ID);
    setImageDescriptor(ContentDesignerPlugin.getImageDescriptor("icons/toggleRulers.gif"));
    mContentDesignerPage = contentDesignerPage;
    setChecked(isRulersVisible);
  }

  @Override
  public void run()
  {
    BusyIndicator.showWhile(getShell().getDisplay(), new Runnable()
    {
      public void run()
      {
        // This runs inside BusyIndicator.showWhile, which shows the busy cursor on the shell's
        // display until the toggle returns.
        mContentDesignerPage.toggleRulers();
      }
    });
  }

  @Override
  protected boolean isContentModification()
  {
    // Showing rulers is reported as not modifying content.
    return false;
  }
}
