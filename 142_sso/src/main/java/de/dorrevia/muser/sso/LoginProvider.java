package de.dorrevia.muser.sso;

import javax.security.auth.login.LoginException;

/**
 * Interface for arbitrary Java login.
 * 
 */
public interface LoginProvider {
    /**
     * Default configuration section name for M-USER.
     */
    public static final String DEFAULT_CONFIG_SECTION = "SerieM"; //$NON-NLS-1$
    
    /**
     * Name of the configuration entry for login providers.
     */
    public static final String CONFIG_ENTRY = "LoginProvider"; //$NON-NLS-1$
    
    /**
     * Execute the login.
     * 
     * @return the result to use for the operational caller system. This allows
     *         for further functionality like a custom logout
     * @throws LoginException
     *             if something goes wrong during login
     */
    public LoginResult login() throws LoginException;

    /**
     * Get the name of the JAAS configuration context used by this login
     * provider.
     *
     * @return the name of the JAAS configuration context or <code>null</code>
     *         for a non-JAAS provider
     */
    public default String getCurrentSecurityContext()
    {
    	// Non-JAAS providers keep this default; JAAS-based ones override it with their context
    	// name, so callers must treat null as having no JAAS context.
    	return null; 
    }
}
// EOF
