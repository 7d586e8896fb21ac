/*
 * Abstract base for user operations run through the workbench operation history: it keeps a label
 * and a single user, which setUser can replace, and leaves changeCount to each subclass.
 */
package de.dorrevia.mtext.workbench.controlcenter.user;

import de.dorrevia.mtext.internalapi.activation.MUserObject;

import org.eclipse.core.commands.operations.AbstractOperation;

public abstract class MUserOperation extends AbstractOperation
{
    protected MUserObject mUser;
    
    public MUserOperation(String label, MUserObject user)
    {
        super(label);
        mUser = user;
    }
    
    public MUserObject getUser()
    {
        return mUser;
    }
    
    public abstract boolean changeCount();
    
    public void setUser(MUserObject user)
    {
        mUser = user;
    }
}
