package de.dorrevia.mtext.workbench.controlcenter.user;

import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserObject;

/**
 * A user operation `approver' can be used to decide if a user operation
 * (it's execution) can be `approved' or not. More precisely, the 
 * {@link IUserOperationApprover} can tell if (and how) a
 * {@link KeyBasedProperty} can be edited or not.
 */
public interface IUserOperationApprover {
    
    /**
     * Declared from least to most access. Reordering changes ordinal() and compareTo results.
     */
    enum Approved {
        NONE,
        READ_ONLY,
        READ_WRITE
    }
    
    /**
     * @return whether the user operation is modified or not.
     */
    boolean isModified();
    
    /**
     * Apply the changes, if any.
     * @return <code>true</code> if the changes have been completed, otherwise <code>false</code>.
     */
    boolean applyChanges();
    
    /**
     * Title is the label of the operation.
     * @return the title of the user operation
     */
    String getTitle();
    
    /**
     * Adds the way how a {@link KeyBasedProperty} is allowed to be edited or if not,
     * approve the whole user operation.
     * @param object
     * @param properties
     */
    void contributeToKeyProperty(MUserObject object, UserProperty<KeyBasedProperty> properties);

    /**
     * Can the user operation be executed?
     * @return how far the user operation is approved
     */
    Approved isEnabled();
}
