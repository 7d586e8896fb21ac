/*
 * Offers a two-entry combo, landscape then portrait, that reads and sets the page orientation of
 * the active marking designer editor through a PageOrientationCommand. setEditor replaces that
 * command whenever the editor changes and then refreshes the combo. refresh selects the command's
 * current orientation, or disables and blanks the combo when there is no runnable command. A
 * default selection in the combo executes the command with true for the first entry and false for
 * the second, then refreshes again so the combo shows the resulting state.
 */
package de.dorrevia.mtext.workbench.markingdesigner.actions;

import de.dorrevia.mtext.workbench.markingdesigner.Messages;
import de.dorrevia.mtext.workbench.markingdesigner.editor.MarkingDesignerEditor;
import de.dorrevia.mtext.workbench.markingdesigner.model.commands.PageOrientationCommand;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.ui.IPartService;

/**
 * Toolbar item to select the page orientation (landscape or portrait).
 */
public class PageOrientationItem extends ComboContributionItem
{
  public final static String PAGE_ORIENTATION_ID = "page_orientation";
  
  /**
   * Command bound to the current editor; null while no editor is set. It is disposed before it is
   * replaced or dropped, so at most one is alive per item.
   */
  private PageOrientationCommand mPageOrientationCommand;

  /**
   * Constructor.
   * @param partService part service
   */
  public PageOrientationItem(IPartService partService)
  {
    super(PAGE_ORIENTATION_ID, partService, new String[] {
        Messages.getString("PageOrientationItem.OrientationLandscape"),
        Messages.getString("PageOrientationItem.OrientationPortrait"),
    }, 
    Messages.getString("PageOrientationItem.Title"));
  }

  /*
   * @see ComboContributionItem#handleWidgetDefaultSelected
   */
  @Override
  protected void handleWidgetDefaultSelected(SelectionEvent e)
  {
    if (mPageOrientationCommand != null && mPageOrientationCommand.canExecute())
    {
      // Index 0 is the first string given to the constructor (landscape) and passes true; index 1
      // (portrait) passes false. Any other index, e.g. -1 with nothing selected, executes nothing.
      if (mCombo.getSelectionIndex() == 0)
        mPageOrientationCommand.execute(true);
      else if (mCombo.getSelectionIndex() == 1)
        mPageOrientationCommand.execute(false);
    }
    
    // Runs even when nothing was executed, so the combo falls back to the orientation the command
    // reports.
    refresh(false);
  }

  /*
   * @see ComboContributionItem#refresh
   */
  @Override
  protected void refresh(boolean repopulateCombo)
  {
    if (mCombo != null && !mCombo.isDisposed())
    {
      try
      {
        if (mPageOrientationCommand != null && mPageOrientationCommand.canExecute())
        {
          // Only a true argument resets the items; setEditor and the selection handler pass false
          // and keep the existing list.
          if (repopulateCombo)
            mCombo.setItems(mStrings);
          
          // The returned value is used directly as a combo index, so it is read in the same order
          // as the constructor's strings: 0 landscape, 1 portrait.
          mCombo.select(mPageOrientationCommand.getCurrentOrientation());
          mCombo.setEnabled(true);
        }
        else
        {
          mCombo.setEnabled(false);
          mCombo.setText("");
        }
      }
      catch (SWTException ex)
      {
        // SWT errors are ignored on GTK only
        if (!SWT.getPlatform().equals("gtk"))
          throw ex;
      }
    }
  }

  /*
   * @see ComboContributionItem#setEditor
   */
  @Override
  public void setEditor(MarkingDesignerEditor editor)
  {
    // The base class is updated first; the command is then rebuilt for the new editor and the
    // combo refreshed, so both match the editor before this method returns.
    super.setEditor(editor);
    
    if (editor != null)
    {
      if (mPageOrientationCommand != null)
        mPageOrientationCommand.dispose();

      mPageOrientationCommand = new PageOrientationCommand(editor);
    }
    else
    {
      if (mPageOrientationCommand != null)
        mPageOrientationCommand.dispose();
      mPageOrientationCommand = null;
    }
    
    refresh(false);
  }

  public boolean isEnabled()
  {
    // Same condition refresh uses to enable the combo, so the reported state matches the widget.
    if (mPageOrientationCommand != null && mPageOrientationCommand.canExecute())
      return true;
    else
     return false;
  }

}
