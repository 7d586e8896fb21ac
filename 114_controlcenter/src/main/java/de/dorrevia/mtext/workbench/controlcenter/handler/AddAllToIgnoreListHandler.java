/*
 * Handles the command by adding the resource selected in the Project Explorer to the
 * synchronization ignore list with the flag true. Nothing happens unless exactly one resource is
 * selected.
 */
package de.dorrevia.mtext.workbench.controlcenter.handler;

import de.dorrevia.mtext.workbench.common.util.SynchronizationIgnoreListUtil;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IResource;

public class AddAllToIgnoreListHandler extends AbstractIgnoreListHandler
{
    public Object execute(ExecutionEvent event) throws ExecutionException
    {
        IResource resource = getSelectedResource();
        if (resource != null)
        {
            SynchronizationIgnoreListUtil.INSTANCE.addToIgnoreList(resource, true);
        }

        return null;
    }
}
