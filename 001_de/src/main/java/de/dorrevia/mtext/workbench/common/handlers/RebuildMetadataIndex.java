/*
 * Command handler that starts a full re-index of the workspace metadata index singleton, offered
 * as a manual alternative to automatic index building.
 */
package de.dorrevia.mtext.workbench.common.handlers;

import de.dorrevia.mtext.workbench.common.provider.WorkspaceMetadataIndex;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.IHandler;

public class RebuildMetadataIndex extends AbstractHandler implements IHandler
{
    public final static String REBUILDMETADATAINDEX = "de.dorrevia.mtext.workbench.common.rebuildmetadataindex";

    /*
     * @see org.eclipse.core.commands.IHandler#execute(org.eclipse.core.commands.ExecutionEvent)
     */
	@Override
    public Object execute(ExecutionEvent event) throws ExecutionException {
        WorkspaceMetadataIndex.getInstance().invokeFullReIndex();
        return null;
    }
	
	@Override
	public boolean isEnabled() {
		// Read on each call, so the command becomes available as soon as automatic building is
		// turned off.
		return !AutoBuildMetadataIndex.isAutoBuildEnabled();
	}
	
}
