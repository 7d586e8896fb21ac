/*
 * Debug thread for preview processes: it passes target and process to DebugThread and always
 * reports one fixed localized name.
 */
package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.workbench.debug.Messages;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IDebugTarget;

public class PreviewThread extends DebugThread
{
    public PreviewThread(IDebugTarget target, DebugProcess process)
    {
        super(target, process);
    }

    public String getName() throws DebugException
    {
        return Messages.getString("PreviewThread.FORMATTING_THREAD_NAME");
    }
}
