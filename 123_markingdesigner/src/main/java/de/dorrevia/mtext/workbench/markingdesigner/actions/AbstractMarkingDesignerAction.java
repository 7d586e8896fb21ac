package de.dorrevia.mtext.workbench.markingdesigner.actions;

import de.dorrevia.mtext.workbench.markingdesigner.editor.MarkingDesignerEditor;

import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Baseclass for all plugin action objects.
 * <p>
 * All other plugin action objects should derive from this base class.
 * </p>
 */
public abstract class AbstractMarkingDesignerAction extends WorkbenchPartAction
{
  /**
   * Null when the part is not a MarkingDesignerEditor, so subclasses check it before use.
   */
  protected MarkingDesignerEditor mEditor;

  /**
   * @return Returns the Editor of this action.
   */
  public MarkingDesignerEditor getEditor()
  {
    return mEditor;
  }

  /**
   * @see org.eclipse.ui.actions.ActionFactory.IWorkbenchAction#refresh()
   */
  public void refresh()
  {
	    super.refresh();
  }

  /**
   * Initializes the action with the part of the referenced editor. Keeps the part as editor if it
   * is a marking designer editor.
   * 
   * @param part
   *          The action's referenced editor.
   */
  public AbstractMarkingDesignerAction(IWorkbenchPart part)
  {
    super(part);
    if (part instanceof MarkingDesignerEditor)
    {
      mEditor = (MarkingDesignerEditor) part;
    }
    // Enablement is computed on demand rather than eagerly.
    setLazyEnablementCalculation(true);
  }

  /**
   * A non-editor part leaves the previously kept editor in place; it is never cleared here.
   */
  protected void setWorkbenchPart(IWorkbenchPart part)
  {
    if (part instanceof MarkingDesignerEditor)
    {
      mEditor = (MarkingDesignerEditor) part;
    }
    super.setWorkbenchPart(part);
  }

  /**
   * Initializes the action with the part of the referenced editor. Keeps the part as editor if it
   * is a marking designer editor.
   * 
   * @param part
   *          The action's referenced editor.
   */
  public AbstractMarkingDesignerAction(IWorkbenchPart part, int style)
  {
    super(part, style);
    if (part instanceof MarkingDesignerEditor)
    {
      mEditor = (MarkingDesignerEditor) part;
    }
    setLazyEnablementCalculation(true);
  }

  /**
   * Disabled by default. Subclasses override this to enable themselves.
   */
  protected boolean calculateEnabled()
  {
    return false;
  }

  /**
   * Adds a new action to a parent menu. The action is converted to a contributionItem.
   * 
   * @param parent
   *          The parent menu the action is added to.
   * @param action
   *          The action to be added.
   * @param beginGroup
   *          a boolean that indicates if it's the start of an action-group. If it is the start of
   *          an action-group a separator will be added to the parent menu.
   */
  protected void addActionToMenu(Menu parent, Action action, boolean beginGroup)
  {
    ActionContributionItem item = new ActionContributionItem(action);
    if (beginGroup)
    {
      // Index -1 appends, so the separator goes directly before the item.
      new Separator().fill(parent, -1);
    }
    item.fill(parent, -1);
  }

}
