/*
 * Runs an action as a given Subject by handing both straight to Subject.doAs, adding no logic of
 * its own.
 */
package de.dorrevia.muser.sso.impl;

import de.dorrevia.muser.sso.PrivilegedActionRunner;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

/**
 * The default privileged action runner, based on {@link Subject#doAs}.
 * 
 */
public class DefaultPrivilegedActionRunner implements PrivilegedActionRunner
{
    public DefaultPrivilegedActionRunner()
    {
    }
    
    public Object run(Subject subj, PrivilegedExceptionAction action) throws PrivilegedActionException
    {
        // Checked exceptions from the action come back wrapped in PrivilegedActionException, and
        // the action's result is returned unchanged.
        return Subject.doAs(subj, action);
    }
}
// EOF
