/*
 * Check-box action that switches the content designer page's design mode on or off under a busy
 * cursor. The checked state drives everything: the constructor seeds it from the caller's flag,
 * the setChecked override keeps the tooltip in line with it, and run passes it to the page as the
 * wanted mode.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.actions;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesignerPage;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.custom.BusyIndicator;

/**
 * The <code>ToggleDesignModeAction</code> switches the design mode of the
 * content designer page on and off.
 */
public class ToggleDesignModeAction extends AbstractAction
{
  public static final String ACTION_DEFINITION_ID = "de.kwoft.mtext.tonic.workbench.contentdesigner.designMode";
  private ContentDesignerPage mContentDesignerPage;

  public ToggleDesignModeAction(ContentDesignerPage contentDesignerPage, boolean isDesignModeEnabled)
  {
    super(contentDesignerPage.getShell(), Messages.getString("ContentDesignerPage.DesignModeTitle"), IAction.AS_CHECK_BOX);
    setActionDefinitionId(ACTION_DEFINITION_ID);
    setImageDescriptor(ContentDesignerPlugin.getImageDescriptor("icons/toggleDesignMode.gif"));
    mContentDesignerPage = contentDesignerPage;
    // This goes through the overridden setChecked, so the tooltip is already correct when the
    // action is first shown.
    setChecked(isDesignModeEnabled);
  }

  @Override
  public void setChecked(boolean checked)
  {
    super.setChecked(checked);
    // The tooltip follows the checked state and uses the "on" text when checked and the "off" text
    // otherwise, refreshed on each call.
    if (checked)
    {
      setToolTipText(Messages.getString("ContentDesignerPage.designModeOn"));
    }
    else
    {
      setToolTipText(Messages.getString("ContentDesignerPage.designModeOff"));
    }
  }

  @Override
  public void run()
  {
    BusyIndicator.showWhile(getShell().getDisplay(), new Runnable()
    {
      public void run()
      {
        // isChecked is passed as the wanted mode, so the checked state must already be updated
        // when run is invoked.
        mContentDesignerPage.setDesignModeEnabled(isChecked());
      }
    });
  }

  @Override
  protected boolean isContentModification()
  {
    // Design mode is a display setting, so this action reports that it does not modify content.
    return false;
  }
}
