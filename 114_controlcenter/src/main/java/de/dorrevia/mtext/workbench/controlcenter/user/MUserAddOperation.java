/*
 * Undoable operation that adds a user object below a parent. execute and redo both run
 * executeInternal(true), and undo runs executeInternal(false). The first run has the current user
 * operation handler create the object, later redos only clear its DELETED flag, and undo sets the
 * flag again, so one object is kept across undo and redo. The user is held in the inherited mUser
 * field.
 */
package de.dorrevia.mtext.workbench.controlcenter.user;

import de.dorrevia.mtext.clientserver.userprops.ObjectType;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Create a user object.
 */
public class MUserAddOperation extends MUserOperation {
	protected ObjectType mObjectType;

	protected MUserObject mParent;
	
	/**
	 * Optional initial properties, null when the two-argument constructor is used; applied only
	 * when the object is first created.
	 */
	protected UserProperties mUserProperties;
	
	/**
	 * @param parent
	 * @param objType
	 */
	public MUserAddOperation(MUserObject parent, ObjectType objType) {
		super(Messages.getString("MUserAddOperation.User_add"), null); //$NON-NLS-1$		
		mParent = parent;
		mObjectType = objType;
		mUserProperties = null;
	}

	/**
	 * @param parent
	 * @param objType
	 * @param userProperties
	 */
	public MUserAddOperation(MUserObject parent, ObjectType objType, UserProperties userProperties) {
		super(Messages.getString("MUserAddOperation.User_add"), null); //$NON-NLS-1$
		mParent = parent;
		mObjectType = objType;
		mUserProperties = userProperties;
	}

	/**
	 * @see MUserOperation#execute(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
	 */
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return redo(monitor, info);
	}

	/**
	 * @see MUserOperation#executeInternal(boolean)
	 */
	public IStatus executeInternal(boolean create) {		
		// The handler is fetched anew on every run from the plugin's MUserOperations.
		MUserOperationHandler currentMUserOperationHandler = ControlCenterPlugin.getDefault().getMUserOperations().getCurrentMUserOperationHandler();
		if (create) {
			// mUser is null only before the first run; after an undo it still holds the object,
			// which is revived here instead of being created again.
			if (this.mUser == null) {
				this.mUser = currentMUserOperationHandler.createNewUserObject(mParent, mObjectType);
				if (mUserProperties != null) {
					this.mUser.setUserProperties(mUserProperties, true);
				}
			}
			else {			
				this.getUserProperties().setProperty(null, UserProperty.DELETED, Boolean.valueOf(false));
			}
			// The dependency on the parent is registered only while the parent reports isNew; the
			// undo branch removes it without that check.
			if (this.mParent != null && this.mParent.isNew()) {
				currentMUserOperationHandler.addDependecy(this.mUser, this.mParent);
			}
		}
		else {
			// Requires an earlier execute or redo, since mUser must be set before its properties
			// are read.
			this.getUserProperties().setProperty(null, UserProperty.DELETED, Boolean.valueOf(true));
			currentMUserOperationHandler.removeDependecy(this.mUser, this.mParent);
		}
		return Status.OK_STATUS;
	}

	protected UserProperties getUserProperties() {
		return this.mUser.getUserProperties();
	}

	@Override
	public boolean changeCount() {
		return true;
	}

	/**
	 * @see MUserOperation#redo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
	 */
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return executeInternal(true);
	}

	/**
	 * @see MUserOperation#undo(org.eclipse.core.runtime.IProgressMonitor, org.eclipse.core.runtime.IAdaptable)
	 */
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return executeInternal(false);
	}
}
