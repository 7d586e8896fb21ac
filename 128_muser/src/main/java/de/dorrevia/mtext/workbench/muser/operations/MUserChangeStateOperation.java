/*
 * Undoable operation that activates or deactivates a user object: redo applies the requested
 * state, undo applies its opposite, and execute runs redo. It is the only operation in this
 * document whose changeCount returns true.
 */
package de.dorrevia.mtext.workbench.muser.operations;

import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperation;
import de.dorrevia.mtext.workbench.muser.Messages;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class MUserChangeStateOperation extends MUserOperation
{

	/**
	 * Target state for redo; undo writes its negation.
	 */
	private final boolean mActive;

	public MUserChangeStateOperation(MUserObject user, boolean active)
	{
		super(active ? Messages.getString("MUserChangeStateOperation.User_activate") : Messages.getString("MUserChangeStateOperation.User_deactivate"), user); //$NON-NLS-1$ //$NON-NLS-2$
		mActive = active;
	}

	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		return redo(monitor, info);
	}

	public IStatus executeInternal(boolean activate)
	{
		// Always returns OK; unlike the key-based operations, there is no dependency check before
		// the write.
		mUser.setActive(activate);
		return Status.OK_STATUS;
	}

	protected UserProperties getUserProperties()
	{
		return mUser.getUserProperties();
	}
	
	@Override
	public boolean changeCount()
	{
		return true;
	}
	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		return executeInternal(mActive);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		return executeInternal(!mActive);
	}

}
