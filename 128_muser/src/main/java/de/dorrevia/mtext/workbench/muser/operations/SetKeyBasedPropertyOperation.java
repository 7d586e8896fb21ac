/*
 * Undoable operation that overwrites the value stored under one key of a user's key-based
 * property, writing the new value on redo and the old value on undo. Unlike the add and remove
 * operations, it does no dependency or role/user bookkeeping. It reports CANCEL_STATUS when both
 * values are equal.
 */
package de.dorrevia.mtext.workbench.muser.operations;

import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.muser.Messages;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SetKeyBasedPropertyOperation extends KeyBasedPropertyOperation implements IUndoableOperation
{
	private final Object mOldValue;
	private final Object mValue;

	@Override
	public Object getValue(boolean undo)
	{
		// undo=true returns the old value, which is the one undo writes.
		return undo ? mOldValue : mValue;
	}
	
	public SetKeyBasedPropertyOperation(MUserObject user, UserProperty<?> property, Object key, Object value, Object oldValue)
	{
		super(Messages.getString("SetKeyBasedPropertyOperation.Set_user_property") + " " + property.getId().toString(), user, property, key);//$NON-NLS-1$ //$NON-NLS-2$
		mValue = value;
		mOldValue = oldValue;
	}
	
	/**
	 * Creates an operation that only carries a label, without user, property
	 * or values.
	 */
	public SetKeyBasedPropertyOperation(String label)
	{
		super(label, null);
		mValue = null;
		mOldValue = null;
	}
	
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		return redo(monitor, info);
	}

	@Override
	public boolean changeCount()
	{
		return false;
	}
	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		// Equal values cancel in both directions; with a null old value the check is passed, so
		// redo writes mValue and undo writes null.
		if(mOldValue != null && mOldValue.equals(mValue)){
			return Status.CANCEL_STATUS;
		}
		// Written directly, not through executeInternal, so updateDependencies is not consulted.
		mUser.getUserProperties().setKeyBasedProperty(this, mProperty, mKey, mValue);
		return Status.OK_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		if(mOldValue != null && mOldValue.equals(mValue)){
			return Status.CANCEL_STATUS;
		}
		mUser.getUserProperties().setKeyBasedProperty(this, mProperty, mKey, mOldValue);
		return Status.OK_STATUS;
	}

}
