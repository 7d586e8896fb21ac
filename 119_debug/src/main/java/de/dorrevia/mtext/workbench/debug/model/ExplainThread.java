package de.dorrevia.mtext.workbench.debug.model;

import de.dorrevia.mtext.workbench.debug.Messages;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IThread;

/**
 * Represents the thread for running an explain process.
 */
public class ExplainThread extends DebugThread implements IThread
{
	/**
	 * Constructor
	 * 
	 * @param debugTarget
	 *            the debug target the thread is added to.
	 * @param process
	 *            the process the thread is added to.
	 */
	ExplainThread(MTextDebugTarget debugTarget, DebugProcess process)
	{
		super(debugTarget, process);
	}

	/** @see de.dorrevia.mtext.workbench.debug.model.DebugThread#getName() */
	public String getName() throws DebugException
	{
		// The title comes from the message bundle, so every explain thread shows the same name.
		return Messages.getString("ExplainThread.EXPLAIN_THREAD_TITLE");
	}
}
