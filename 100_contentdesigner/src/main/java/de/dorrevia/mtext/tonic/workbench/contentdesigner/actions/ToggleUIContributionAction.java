/*
 * Check-box action that shows or hides the UI contributions in the content designer page under a
 * busy cursor. The constructor seeds the checked state from the current visibility, and the
 * setChecked override switches the tooltip between the hide and show texts. run calls the page's
 * toggle instead of passing isChecked, so the page decides the new visibility.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * The <code>ToggleUIContributionAction</code> shows or hides the UI
 * contributions.
 */
public class ToggleUIContributionAction extends AbstractAction
{
  public static final String ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.showUIContributions";
  private ContentDesignerPage mContentDesignerPage;

  public ToggleUIContributionAction(ContentDesignerPage contentDesignerPage, boolean contributionVisible)
  {
    super(contentDesignerPage.getShell(), Messages.getString("ContentDesignerPage.UIContributionsTitle"), IAction.AS_CHECK_BOX);
    setActionDefinitionId(ACTION_DEFINITION_ID);
    setImageDescriptor(ContentDesignerPlugin.getImageDescriptor("icons/toggleUIContribution.gif"));
    mContentDesignerPage = contentDesignerPage;
    // This goes through the overridden setChecked, so the tooltip matches the starting visibility.
    setChecked(contributionVisible);
  }

  @Override
  public void setChecked(boolean checked)
  {
    super.setChecked(checked);
    // Checked means the contributions are visible, so the tooltip offers to hide them; unchecked
    // offers to show them.
    if (checked)
    {
      setToolTipText(Messages.getString("ContentDesignerPage.HideUIContributionAction"));
    }
    else
    {
      setToolTipText(Messages.getString("ContentDesignerPage.ShowUIContributionAction"));
    }
  }

  @Override
  public void run()
  {
    BusyIndicator.showWhile(getShell().getDisplay(), new Runnable()
    {
      public void run()
      {
        // The page flips the contributions from its own state, and isChecked is not read here.
        mContentDesignerPage.toggleUIContribution();
      }
    });
  }

  @Override
  protected boolean isContentModification()
  {
    // Toggling UI contributions is reported as not modifying content.
    return false;
  }
}
