package de.dorrevia.mtext.workbench.controlcenter.user;

import de.dorrevia.mtext.internalapi.activation.MUserObject;

/**
 * Users can listen to changes on {@link MUserObject}s.
 */

public interface IUserChangeListener {

    /**
     * Called if a user has been saved.
     * 
     * @param user The user that has been saved
     * @param data Some information about {@code user}. see also {@link #userObjectsRefreshed()}
     */
    void userSaved(MUserObject user, Object data);

    /**
     * Called if one (or more) users have been refreshed.
     */
    void userObjectsRefreshed();

    /**
     * Returns the priority of this listener.<br>
     * A higher number has the higher priority.
     * 
     * @return the priority
     */
    int getPriority();
}
