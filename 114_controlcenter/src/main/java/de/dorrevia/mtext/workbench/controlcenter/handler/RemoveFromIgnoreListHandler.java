/*
 * Command handler that takes the selected resource out of the synchronisation ignore list.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.workbench.common.util.SynchronizationIgnoreListUtil;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;

public class RemoveFromIgnoreListHandler extends AbstractIgnoreListHandler
{
  public Object execute(ExecutionEvent aEvent) throws ExecutionException
  {
    IResource lRes = getSelectedResource();
    // With no selected resource the command does nothing.
    if (lRes != null)
    {
      SynchronizationIgnoreListUtil.INSTANCE.removeFromIgnoreList(lRes);
    }
    return null;
  }
}
