package de.dorrevia.muser.sso;

import javax.security.auth.login.LoginException;

/**
 * Interface to execute OS level login.
 *
 */
public interface OSUserLoginProvider extends MUserResolvingLoginProvider
{
    /**
     * Execute the login of the user with which M-USER will act.
     * 
     * @param userName the name of the OS user to use
     * @return the result of the login
     * @throws LoginException
     *             if something goes wrong during login
     */
    public abstract LoginResult login(String userName) throws LoginException;
}
// EOF
