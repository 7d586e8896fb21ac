package de.dorrevia.muser.sso;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * The result of a log in process consisting of the logged in {@link Subject}
 * and an optional logout provider. If built from a {@link LoginContext}, the
 * underlying {@link LoginContext#logout()} method will be called on the
 * logout. Use {@link #LoginResult(Subject, LogoutProvider)} for non-JAAS
 * providers.
 */
public class LoginResult
{
    private final Subject mSubject;
    private final LogoutProvider mLogoutProvider;
    
    /**
     * Build an instance from the logged-in subject and an existing logout
     * provider instance, e.g. for non-JAAS approaches.
     * 
     * @param subject the logged-in subject
     * @param logoutProvider the existing logout provider
     */
    public LoginResult( Subject subject, LogoutProvider logoutProvider )
    {
        mSubject = subject;
        mLogoutProvider = logoutProvider;
    }

    /**
     * Build an instance from logged-in subject and existing (JAAS) login
     * context instance.
     * 
     * @param subject the logged-in subject
     * @param loginContext the (JAAS) login context to log out
     */
    public LoginResult( Subject subject, LoginContext loginContext )
    {
        // The anonymous provider captures loginContext, so logout() on this result forwards to
        // LoginContext.logout().
        this( subject, new LogoutProvider() {
            public void logout() throws LoginException
            {
                // A null context is accepted, so logout() becomes a no-op rather than throwing a
                // NullPointerException.
                if(loginContext!=null)
                {
                    loginContext.logout();
                }
            }
        } );
    }

    /**
     * Build an instance from logged-in subject without any logout provider.
     * 
     * @param subject the logged-in subject
     */
    public LoginResult( Subject subject )
    {
        // No logout provider is kept, so logout() on this result does nothing.
        mSubject = subject;
        mLogoutProvider = null;
    }
    
    /**
     * The logged-in subject to be used.
     * 
     * @return the logged-in subject
     */
    public Subject getSubject()
    {
        return mSubject;
    }
    
    /**
     * Call the logout of the respective protocol.
     * 
     * @throws LoginException
     *             if something goes wrong during logout
     */
    public void logout() throws LoginException
    {
        // Null when built by the subject-only constructor or when given a null provider; logout is
        // then silently skipped.
        if(mLogoutProvider!=null)
        {
            mLogoutProvider.logout();
        }
    }

    /**
     * A logout provider that can work for all kinds of login providers.
     */
    public interface LogoutProvider
    {
        /**
         * Execute the logout for the current login provider.
         * 
         * @throws LoginException if something goes wrong
         */
        public void logout() throws LoginException;
    }
}
// EOF
