/*
 * Undoable operation that writes or removes one folder-rights attribute, keyed by attrKey, in a
 * user object's ATTRIBUTES property. The add flag decides what execute does, and undo does the
 * opposite. Either way the referenced dependency is updated first, and the write is skipped if
 * that step does not return OK.
 */
package de.dorrevia.mtext.workbench.muser.operations;

import de.dorrevia.mtext.api.FolderAccessRights;
import de.dorrevia.mtext.clientserver.userprops.ResultAttributeInformation;
import de.dorrevia.mtext.clientserver.userprops.ResultRemovedValue;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.muser.Messages;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Operation to grant or remove access rights to a folder.
 */
public class AddFolderAccessRights extends KeyBasedPropertyOperation implements IFolderRightOperation
{
	
	/**
	 * True for a grant, false for a removal; chosen at construction and never changed.
	 */
	final boolean add;
	/**
	 * Rights written, through toAttrValue, whenever the run creates the entry.
	 */
	private final FolderAccessRights mDefValue;

	public AddFolderAccessRights(FolderAccessRights defVal, MUserObject user, int attrKey, boolean addOperation)
	{
		super(addOperation ? Messages.getString("AddFolderAccessRights.title") : Messages.getString("AddFolderAccessRights.remove_title"), //$NON-NLS-1$
				null, UserProperty.ATTRIBUTES, attrKey);
		// The superclass received null as user, so the user is assigned here directly.
		mUser = user;
		this.add = addOperation;
		this.mDefValue = defVal;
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
		// XOR flips the direction on undo: with add=true, execute creates (false^true) and undo
		// removes (true^true is false); with add=false it is the reverse.
		boolean create = undoing ^ add;
		IStatus status = updateDependencies(create);
		// Compared by identity with the OK constant, which is the object updateDependencies
		// returns on success.
		if(status != Status.OK_STATUS){
			return status;
		}
		mUser.getUserProperties().setKeyBasedProperty(this, mProperty, mKey, 
				create ? new ResultAttributeInformation(true, mDefValue.toAttrValue()) : ResultRemovedValue.REMOVED_VALUE);
		return status;
	}

}
