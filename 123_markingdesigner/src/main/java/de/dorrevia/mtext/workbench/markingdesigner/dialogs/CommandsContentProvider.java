/*
 * Supplies the command tree for one marking. The MarkingWrapper given to the constructor is the
 * root, its command wrappers form the top level, and each CommandWrapper lists its own children.
 */
package de.dorrevia.mtext.workbench.markingdesigner.dialogs;

import de.dorrevia.mtext.workbench.markingdesigner.model.moms.CommandWrapper;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MarkingWrapper;

public class CommandsContentProvider extends AbstractTreeContentProvider
{

  private MarkingWrapper mMarkinWrapper;

  public CommandsContentProvider(MarkingWrapper markinWrapper)
  {
    mMarkinWrapper = markinWrapper;
  }

  @Override
  public Object[] getChildren(Object parentElement)
  {
    if (parentElement instanceof MarkingWrapper)
    {
      // Returns the stored wrapper's commands for any MarkingWrapper passed in, not the commands
      // of the argument.
      return mMarkinWrapper.getCommandWrappers().toArray();
    }
    if (parentElement instanceof CommandWrapper)
    {
      return ((CommandWrapper) parentElement).getChildren().toArray();
    }
    return null;
  }

  @Override
  public Object getParent(Object element)
  {
    if (element instanceof CommandWrapper)
    {
      CommandWrapper commandWrapper = (CommandWrapper) element;
      // Top-level commands have no parent of their own, so the marking wrapper is reported to keep
      // the path to the root unbroken.
      if (commandWrapper.getParent() == null)
      {
        return mMarkinWrapper;
      }
      return commandWrapper.getParent();
    }
    return null;
  }

}
