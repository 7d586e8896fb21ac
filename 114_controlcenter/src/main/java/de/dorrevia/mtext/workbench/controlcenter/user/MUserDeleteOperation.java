/*
 * Marks a list of users as deleted, and reverses that, as one undoable workbench operation.
 * Execute and redo both set the DELETED user property to true on every user in the list. Undo sets
 * it to false and also asks the current user operation handler to remove each user's object
 * references. The list passed to the constructor is kept as is, and its first element serves as
 * the single user of the base class.
 */
package de.dorrevia.mtext.workbench.controlcenter.user;

import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;

import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class MUserDeleteOperation extends MUserOperation implements IMultipleUserOperation
{
    protected List<MUserObject> mUserList;
    
    public MUserDeleteOperation(List<MUserObject> user)
    {
        super(Messages.getString("MUserDeleteOperation.User_delete"), null);
        mUserList = user;
    }
    
    public void setUser(MUserObject userObject)
    {
        // get(0) and set(0) need a non-empty list; with an empty list they throw
        // IndexOutOfBoundsException.
        mUserList.set(0, userObject);
    }
    
    @Override
    public MUserObject getUser()
    {
        return mUserList.get(0);
    }

    @Override
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        return redo(monitor, info);
    }

    public IStatus executeInternal(boolean deletion)
    {
        // The handler is looked up on each call, so undo works against whichever connection is
        // active at that moment.
        MUserOperationHandler operationHandler = ControlCenterPlugin.getDefault().getMUserOperations().getCurrentMUserOperationHandler();
        for (MUserObject mUserObject : mUserList)
        {
            mUserObject.getUserProperties().setProperty(null, UserProperty.DELETED, deletion);
            if(deletion == false)
                operationHandler.removeObjectReferences(mUserObject);
        }        
        return Status.OK_STATUS; 
    }

    @Override
    public boolean changeCount()
    {
        return true;
    }

    @Override
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        return executeInternal(true);
    }

    @Override
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        return executeInternal(false);
    }

    @Override
    public List<MUserObject> getUserObjects()
    {
        return mUserList;
    }
}
