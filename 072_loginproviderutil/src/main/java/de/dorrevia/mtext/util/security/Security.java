package de.dorrevia.mtext.util.security;

import javax.security.auth.login.LoginException;

/**
 * The security settings' view of the user who runs this process: the login name of the operating
 * system session, which a connect without user name and password logs in as.
 */
public class Security
{
	public String getLoggedinUsername() throws LoginException
	{
		String name = System.getProperty("user.name");
		if (name == null || name.isEmpty())
			throw new LoginException("No logged-in user");
		return name;
	}
}
