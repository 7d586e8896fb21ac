/*
 * Represents one undoable change of a single user property: it holds the property, the new value
 * and the old value. Execute runs the same code as redo, which writes the new value through the
 * owning user's property store. Undo writes the old value back the same way. Both return
 * CANCEL_STATUS and write nothing when a non-null old value equals the new one. changeCount
 * reports true only for the department property.
 */
package de.dorrevia.mtext.workbench.muser.operations;

import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperation;
import de.dorrevia.mtext.workbench.muser.Messages;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SetPropertyOperation extends MUserOperation {
    private final UserProperty<?> mProperty;

    private final Object mValue;

    private final Object mOldValue;

    /**
     * Constructor
     *
     * @param changedUser   user whose property is changed
     * @param property      property of user which is changed
     * @param value         new value
     * @param oldValue      old value
     */
    public SetPropertyOperation(MUserObject changedUser, UserProperty<?> property, Object value, Object oldValue) {
        // The label is the localized prefix followed by the property id, so property must not be
        // null here.
        super(Messages.getString("SetPropertyOperation.Set_user_property") + property.getId().toString(), changedUser); //$NON-NLS-1$

        mProperty = property;
        mValue = value;
        mOldValue = oldValue;
    }

    @Override
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // Sharing redo means the first run applies the same write and no-change check as a re-run.
        return redo(monitor, info);
    }

    @Override
    public boolean changeCount() {
        // Compared by identity against the DEPARTMENT constant; any other property gives false.
        if (mProperty == UserProperty.DEPARTMENT){
            return true;
        } else {
            return false;
        }
    }

    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        // A null old value never counts as unchanged, so old null with new "x" writes "x", and old
        // null with new null still writes.
        if (mOldValue != null && mOldValue.equals(mValue))
            return Status.CANCEL_STATUS;

        mUser.getUserProperties().setProperty(this, mProperty, mValue);
        return Status.OK_STATUS;
    }

    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
        if (mOldValue != null && mOldValue.equals(mValue))
            return Status.CANCEL_STATUS;

        // Restores mOldValue, which may be null if none was given.
        mUser.getUserProperties().setProperty(this, mProperty, mOldValue);
        return Status.OK_STATUS;
    }
}
