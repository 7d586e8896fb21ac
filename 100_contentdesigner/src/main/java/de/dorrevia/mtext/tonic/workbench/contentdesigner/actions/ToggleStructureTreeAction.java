/*
 * Check-box action that shows or hides the content designer's structure tree under a busy cursor.
 * The constructor seeds the checked state from the tree's current visibility, and the setChecked
 * override switches the tooltip to match. run does not pass isChecked; it calls the page's toggle,
 * which flips the tree based on the page's own state.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * The <code>ToggleStructureTreeAction</code> shows or hides the structure tree
 * view of the content designer.
 */
public class ToggleStructureTreeAction extends AbstractAction
{
  public static final String ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.showStructureTree";
  private ContentDesignerPage mContentDesignerPage;

  public ToggleStructureTreeAction(ContentDesignerPage contentDesignerPage, boolean treeVisible)
  {
    super(contentDesignerPage.getShell(), Messages.getString("ContentDesignerPage.StructureTreeTitle"), IAction.AS_CHECK_BOX);
    setActionDefinitionId(ACTION_DEFINITION_ID);
    setImageDescriptor(ContentDesignerPlugin.getImageDescriptor("icons/toggleTree.gif"));
    mContentDesignerPage = contentDesignerPage;
    // Because this goes through the overridden setChecked, the right tooltip is set from the
    // start.
    setChecked(treeVisible);
  }

  @Override
  public void setChecked(boolean checked)
  {
    super.setChecked(checked);
    // When the tree is shown the tooltip offers to hide it, and the other way round, so it names
    // what a click would do.
    if (checked)
    {
      setToolTipText(Messages.getString("ContentDesignerPage.HideStructureTreeAction"));
    }
    else
    {
      setToolTipText(Messages.getString("ContentDesignerPage.ShowStructureTreeAction"));
    }
  }

  @Override
  public void run()
  {
    BusyIndicator.showWhile(getShell().getDisplay(), new Runnable()
    {
      public void run()
      {
        // The page flips the tree itself, and the checked state is not consulted.
        mContentDesignerPage.toggleStructureTree();
      }
    });
  }

  @Override
  protected boolean isContentModification()
  {
    // Showing or hiding the tree is reported as not modifying content.
    return false;
  }
}
