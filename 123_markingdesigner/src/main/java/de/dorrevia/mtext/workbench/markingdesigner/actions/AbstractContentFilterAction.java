package de.dorrevia.mtext.workbench.markingdesigner.actions;

import de.dorrevia.mtext.workbench.markingdesigner.editor.MarkingDesignerEditor;

import org.eclipse.ui.IWorkbenchPart;

/**
 * An abstract action to toggle the filter of specific items to be displayed. For example toggle
 * frames or fillings.
 */
public abstract class AbstractContentFilterAction extends AbstractMarkingDesignerAction
{

  public AbstractContentFilterAction(IWorkbenchPart part)
  {
    super(part);
  }

  public AbstractContentFilterAction(IWorkbenchPart part, int style)
  {
    super(part, style);
  }

  /**
   * Gets the item (for example frames, fillings...) that should be added/removed to/from the
   * content filter.
   * 
   * @return The proper item
   */
  abstract public MarkingDesignerEditor.MarkingDesignerContentTypes getContentFilterItem();

  /**
   * Checks the state of the action.
   * 
   * @see org.eclipse.jface.action.Action#isChecked()
   * @return True, if the item is active
   */
  public boolean isChecked()
  {
    // The checked state is read live from the editor's filter, so it always matches the current
    // filter contents.
    return isAllowed();
  }

  /**
   * Checks whether the item is inside the filter.
   * 
   * @return True, if the item is inside
   */
  public boolean isAllowed()
  {
    // Requires mEditor. calculateEnabled keeps the action disabled while it is null.
    return mEditor.getContentFilter().contains(getContentFilterItem());
  }

  /**
   * @see java.lang.Runnable#run()
   */
  public void run()
  {
    boolean allowed = isAllowed();
    MarkingDesignerEditor.MarkingDesignerContentTypes contentFilterItem = getContentFilterItem();

    if (allowed)
    {
      mEditor.getContentFilter().remove(contentFilterItem);
    }
    else
    {
      mEditor.getContentFilter().add(contentFilterItem);
    }

    // The model is rebuilt after the filter changes, so the view shows the new content set.
    mEditor.recreateModel();

    // Reports the old and new checked states so bound toolbar and menu items update.
    firePropertyChange(CHECKED, allowed, !allowed);
  }

  /**
   * @see de.dorrevia.mtext.workbench.markingdesigner.actions.AbstractMarkingDesignerAction#calculateEnabled()
   */
  protected boolean calculateEnabled()
  {
    if (mEditor != null)
    {
      return true;
    }
    return false;
  }

}
