package de.dorrevia.muser.sso;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

/**
 * Interface for a privileged action runner that executes an action on behalf
 * of a given {@link Subject}.
 */
public interface PrivilegedActionRunner
{
    /**
     * Run a supplied action with a supplied subject.
     * 
     * @param subj the subject
     * @param action the action
     * @return the result
     * @throws PrivilegedActionException in case something goes wrong
     */
    public abstract Object run(Subject subj, PrivilegedExceptionAction action)
            throws PrivilegedActionException;
}
// EOF
