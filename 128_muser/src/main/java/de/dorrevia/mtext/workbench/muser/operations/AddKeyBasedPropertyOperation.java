/*
 * Undoable operation that adds one keyed value to a user's key-based property; undo removes that
 * key again. Each run first updates dependencies, then changes the property, then mirrors
 * role/user membership through updateComputedProperties. RemoveKeyBasedPropertyOperation reuses
 * this class by swapping the two directions.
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

public class AddKeyBasedPropertyOperation extends KeyBasedPropertyOperation implements IUndoableOperation
{
	private final Object mValue;

	public AddKeyBasedPropertyOperation(MUserObject user, UserProperty<?> property, Object key, Object value)
	{
		super(Messages.getString("AddKeyBasedPropertyOperation.Add_user_property") + " " + property.getId().toString(), user, property, key);//$NON-NLS-1$ //$NON-NLS-2$
		mValue = value;
	}

	public AddKeyBasedPropertyOperation(String label, MUserObject user, UserProperty<?> property, Object key, Object value)
	{
		super(label, user, property, key);
		mValue = value;
	}
	
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		return redo(monitor, info);
	}
	
	@Override
	public Object getValue(boolean undo)
	{
		// After undo the key is absent, so no value is reported for it.
		return undo ? null : mValue;
	}

	@Override
	public boolean changeCount()
	{
		return false;
	}
	
	/**
	 * create=true writes mValue under mKey, false removes the key; a cancelled dependency check
	 * returns before the property is touched.
	 */
	protected IStatus executeInternal(boolean create)
	{
		IStatus status = updateDependencies(create);
		if (status != Status.OK_STATUS)
		{
			return status;
		}
		if (create)
		{
			mUser.getUserProperties().setKeyBasedProperty(this, mProperty, mKey, mValue);
		} else
		{
			mUser.getUserProperties().removeKeyBasedPropertyValue(this, mProperty, mKey);
		}
		// Runs after the write so the counterpart object follows the same direction.
		updateComputedProperties(create);
		return status;
	}

	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		return executeInternal(true);
	}

	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
	{
		return executeInternal(false);
	}

}
