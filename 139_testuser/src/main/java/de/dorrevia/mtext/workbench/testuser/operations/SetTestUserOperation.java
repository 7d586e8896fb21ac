/*
 * Undoable workbench operation that adds or removes one test user through the plugin's test user
 * handler. The flag given at construction picks both the direction and the label. execute and redo
 * apply that direction, and undo applies the opposite, so an add is undone by removing the same
 * GUID and server and vice versa. A false result from the handler is reported as a cancel status.
 */
package de.dorrevia.mtext.workbench.testuser.operations;

import de.dorrevia.mtext.workbench.testuser.Messages;
import de.dorrevia.mtext.workbench.testuser.TestUserPlugin;
import de.dorrevia.mtext.workbench.testuser.model.TestUser;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SetTestUserOperation extends AbstractOperation {

	private boolean mSet;
	private String mPresentationName;

	/**
	 * Server id of the user: the second constructor receives it as resourceName, and the first
	 * passes TestUser.getServerId().
	 */
	private String mResourceName;
	private String mGuid;
	private String mLoginId;

	public SetTestUserOperation(boolean set, TestUser user) {
		this(set, user.getLoginId(), user.getPresentationName(), user.getGUID(),
				user.getServerId());
	}

	public SetTestUserOperation(boolean set, String loginId,
			String presentationName, String guid, String resourceName) {
		// The label is chosen once, so it names the original action even while undo runs the
		// opposite one.
		super(set ? Messages.getString("SetTestUserOperation.add_test_user")
				: Messages
						.getString("SetTestUserOperation.delete_test_user"));
		this.mLoginId = loginId;
		this.mGuid = guid;
		this.mResourceName = resourceName;
		this.mSet = set;
		this.mPresentationName = presentationName;
	}

	@Override
	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		return executeInternal(mSet);
	}

	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		return executeInternal(mSet);
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {
		return executeInternal(!mSet);
	}

	public IStatus executeInternal(boolean set) {
		if (set) {
			// The argument order here is login id, GUID, presentation name, server id.
			if (!TestUserPlugin.getDefault().getTestUserHandler()
					.addTestUser(mLoginId, mGuid, mPresentationName,
							mResourceName)) {
				// Any refusal by the handler yields CANCEL_STATUS rather than an error status.
				return Status.CANCEL_STATUS;
			}
		} else {
			if (!TestUserPlugin.getDefault().getTestUserHandler()
					.removeTestUser(mGuid, mResourceName)) {
				return Status.CANCEL_STATUS;
			}
		}
		return Status.OK_STATUS;
	}

}
