package de.dorrevia.muser.sso;

import de.dorrevia.muser.sso.user.UserData;

/**
 * An extension to the default {@link MUserResolvingLoginProvider} that can be
 * used if the user defined at M-USER can only be built at runtime. The
 * implementation supplies the data of that user for a given login result.
 *
 */
public interface DynamicUserLoginProvider extends MUserResolvingLoginProvider {
    /**
     * Returns the data of the M-USER user to build for the given login result.
     */
    public UserData getUserData(LoginResult forLoginResult);
}
// EOF
