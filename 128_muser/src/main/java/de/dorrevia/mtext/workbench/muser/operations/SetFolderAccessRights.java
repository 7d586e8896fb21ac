/*
 * Undoable operation that replaces a user object's folder-rights attribute, keyed by attrKey, with
 * a new value, and restores the old one on undo. A value that comes only from a role (for an
 * MTextUser) or is inherited is not stored; the key's entry is removed instead. Dependencies are
 * updated to match whether an entry is written.
 */
package de.dorrevia.mtext.workbench.muser.operations;

import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.clientserver.userprops.ResultAttributeInformation;
import de.dorrevia.mtext.clientserver.userprops.ResultRemovedValue;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MTextUser;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.muser.Messages;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Operation to change access rights to a folder.
 */
public class SetFolderAccessRights extends KeyBasedPropertyOperation implements IFolderRightOperation
{

	/**
	 * Value written back on undo.
	 */
	private final FolderAccessRights mOldValue;
	private final FolderAccessRights mValue;

	public SetFolderAccessRights(MUserObject user, FolderAccessRights val, FolderAccessRights newVal, int attrKey)
	{
		super(Messages.getString("SetFolderAccessRights.title"), null, UserProperty.ATTRIBUTES, attrKey); //$NON-NLS-1$
		// The superclass received null as user, so the user is assigned here directly.
		mUser = user;
		mOldValue = val;
		mValue = newVal;
	}
	
	@Override
	public boolean changeCount()
	{
		return false;
	}
	
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		return executeInternal(false);
	}

	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		return executeInternal(false);
	}

	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		return executeInternal(true);
	}
	
	protected IStatus executeInternal(boolean undoing)
	{
		// Redo and execute pick mValue; undo picks mOldValue.
		FolderAccessRights val = undoing ? mOldValue : mValue;
		// && binds tighter than ||, so an inherited value removes the entry for any user object,
		// while a role-derived value removes it only for an MTextUser.
		boolean remove = mUser instanceof MTextUser && val.isFromRole() || val.isInherited();
		// A dependency is kept only when an explicit entry is written, i.e. when remove is false.
		IStatus status = updateDependencies(!remove);
		if(status != Status.OK_STATUS){
			return status;
		}
		mUser.getUserProperties().setKeyBasedProperty(this, mProperty, mKey, 
				remove ? ResultRemovedValue.REMOVED_VALUE : new ResultAttributeInformation(true, val.toAttrValue()));
		return Status.OK_STATUS;
	}

}
