/*
 * Common base for operations that change one key in a user object's key-based property. Subclasses
 * call updateDependencies before writing. It resolves the object the key refers to through the
 * current MUserOperationHandler, stops on a deleted one, and records or drops a dependency on a
 * new one. updateComputedProperties then keeps the ROLES and USERS relations two-sided by adding
 * or removing this user's own key on the referenced object.
 */
package de.dorrevia.mtext.workbench.muser.operations;

import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperation;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;
import de.dorrevia.mtext.workbench.muser.Messages;

import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class KeyBasedPropertyOperation extends MUserOperation implements IUndoableOperation
{
	/**
	 * Not final: setKey can point the operation at another key after construction.
	 */
	protected Object mKey;
	/**
	 * Null when built with the label-only constructor.
	 */
	protected final UserProperty<?> mProperty;

	public KeyBasedPropertyOperation(String label, MUserObject user)
	{
		super(label, user);
		this.mProperty = null;
	}

	public KeyBasedPropertyOperation(String label, MUserObject user, UserProperty<?> property, Object key)
	{
		super(label, user);
		mProperty = property;
		mKey = key;
	}

	public Object getKey()
	{
		return mKey;
	}
	
	public UserProperty<?> getProperty()
	{
		return mProperty;
	}

	@Override
	public boolean changeCount()
	{
		return false;
	}

	public void setKey(Object newKey)
	{
		this.mKey = newKey;
	}
	
	/**
	 * The default reports no value; subclasses return the value that redo or undo writes.
	 */
	public Object getValue(boolean undo)
	{
		return null;
	}
	
	public IStatus updateDependencies(boolean create)
	{
		MUserOperationHandler currentMUserOperationHandler = ControlCenterPlugin.getDefault().getMUserOperations().getCurrentMUserOperationHandler();
		// The key is resolved as a reference to another user object, e.g. the role that a ROLES
		// entry names.
		MUserObject dep = currentMUserOperationHandler.getMUserHelper().getUserObjectFromKeyProperty(mProperty.getId(), mKey);
		if(dep.isDeleted()){
			// A deleted referent shows an error dialog and returns CANCEL_STATUS, so the calling
			// operation skips its write.
			CommonPlugin.errorMessage(getClass(), Messages.getString("KeyBasedPropertyOperation.cannot_proceed_title"), Messages.getString("KeyBasedPropertyOperation.cannot_proceed")); //$NON-NLS-1$
			return Status.CANCEL_STATUS;
		}
		if(create){
			// Dependencies are only tracked for referents that are still new; existing referents
			// get no bookkeeping in either direction.
			if(dep.isNew()){
				currentMUserOperationHandler.addDependecy(mUser, dep);
			}
		} else {
			if(dep.isNew()){
				currentMUserOperationHandler.removeDependecy(mUser, dep);
			}
		}
		return Status.OK_STATUS;
	}

	public void updateComputedProperties(boolean add)
	{
		// Only these two properties have a counterpart; all others are left alone.
		if(mProperty == UserProperty.ROLES || mProperty == UserProperty.USERS)
		{	
			MUserOperationHandler currentMUserOperationHandler = ControlCenterPlugin.getDefault().getMUserOperations().getCurrentMUserOperationHandler();
			// The two calls swap their arguments, and mProperty equals at most one of them, so at
			// most one does work: a ROLES entry updates the role's USERS, and a USERS entry
			// updates the user's ROLES.
			computeProps(add, currentMUserOperationHandler, UserProperty.ROLES, UserProperty.USERS);
			computeProps(add, currentMUserOperationHandler, UserProperty.USERS, UserProperty.ROLES);
		}
	}

	private void computeProps(boolean add, MUserOperationHandler currentMUserOperationHandler, UserProperty<KeyBasedProperty> prop1, UserProperty<KeyBasedProperty> prop2)
	{
		if(mProperty == prop1)
		{
			MUserObject userObj = currentMUserOperationHandler.getMUserHelper().getUserObjectFromKeyProperty(mProperty.getId(), mKey);
			if(userObj != null)
			{
				UserProperties userProperties = userObj.getUserProperties();
				// The counterpart changes only when that object already holds the property.
				if(userProperties.containsProperty(prop2))
				{
					if(add)
					{
						userProperties.addKeyBasedProperty(null, prop2, mUser.getKey(), null, false);
					}
					else
					{
						userProperties.removeKeyBasedPropertyValue(null, prop2, mUser.getKey(), false);
					}
				}
			}
		}
	}

}
