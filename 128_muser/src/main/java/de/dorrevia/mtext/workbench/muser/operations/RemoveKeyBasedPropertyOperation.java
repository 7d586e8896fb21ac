/*
 * Inverse of AddKeyBasedPropertyOperation: the old value becomes the stored value, redo removes
 * the key, and undo writes that old value back. Both directions keep the same dependency and
 * role/user bookkeeping.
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

public class RemoveKeyBasedPropertyOperation extends AddKeyBasedPropertyOperation implements IUndoableOperation
{

	public RemoveKeyBasedPropertyOperation(MUserObject user, UserProperty<?> property, Object key, Object oldValue)
	{
		super(Messages.getString("RemoveKeyBasedPropertyOperation.Remove_user_property") + " " + property.getId().toString(), user, 
				property, key, oldValue);//$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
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
		// false means removal in executeInternal; e.g. removing a ROLES entry also drops this
		// user's key from that role's USERS.
		return executeInternal(false);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		// Re-adds the key with the value passed at construction.
		return executeInternal(true);
	}

}
