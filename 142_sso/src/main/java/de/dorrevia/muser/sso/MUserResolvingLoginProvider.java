package de.dorrevia.muser.sso;

/**
 * A login provider that can also tell the M-USER user that matches the
 * logged in SSO user.
 * 
 */
public interface MUserResolvingLoginProvider extends LoginProvider
{
    /**
     * Get the M-USER user login name to use.
     * 
     * @param forLoginResult the current login result which may be used
     *        to properly decide which user to return here
     * @return the M-USER user login name
     */
    public String getMUserName(LoginResult forLoginResult);
}
