package de.dorrevia.mtext.client;

import de.dorrevia.muser.sso.LoginProvider;
import de.dorrevia.muser.sso.LoginResult;

import javax.security.auth.login.LoginException;

/**
 * A <code>LoginProvider</code> that returns a login result without a subject,
 * so that no token is supplied for the login.
 */
public class NullLoginProvider implements LoginProvider
{
    @Override
    public LoginResult login() throws LoginException
    {
        // Never throws; each call returns a new result whose subject is null.
        return new LoginResult(null);
    }
}
