package de.dorrevia.mtext.client;

import de.dorrevia.muser.sso.LoginProvider;
import de.dorrevia.muser.sso.LoginResult;

import javax.security.auth.login.LoginException;

/**
 * A <code>LoginProvider</code> implementation whose method <code>login()</code> returns an
 * empty (anonymous) authentication subject.
 */
public class NullLoginProvider implements LoginProvider {

	public LoginResult login() throws LoginException {
		// A null subject stands for an anonymous login; no credentials are checked and no
		// LoginException is thrown.
		return new LoginResult(null);
	}
}
