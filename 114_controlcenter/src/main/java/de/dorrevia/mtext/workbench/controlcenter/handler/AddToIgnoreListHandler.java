/*
 * Handles the command by adding the single resource selected in the Project Explorer to the
 * synchronization ignore list with the flag false; otherwise it does nothing.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.workbench.common.util.SynchronizationIgnoreListUtil;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;

public class AddToIgnoreListHandler extends AbstractIgnoreListHandler
{
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        IResource res = getSelectedResource();
        if (res != null)
        {
            SynchronizationIgnoreListUtil.INSTANCE.addToIgnoreList(res, false);
        }

        return null;
    }
}
