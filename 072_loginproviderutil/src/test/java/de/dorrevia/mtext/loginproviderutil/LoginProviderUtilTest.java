package de.dorrevia.mtext.loginproviderutil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.dorrevia.mtext.loginproviderutil.LoginProviderUtil.LoginProviderType;
import de.dorrevia.muser.sso.LoginProvider;
import de.dorrevia.muser.sso.LoginResult;

import java.util.Properties;

import javax.security.auth.Subject;

import org.junit.jupiter.api.Test;

/**
 * Which login provider a connect uses: the one in the connect properties, else the configured one
 * of its section (test context), falling back to MTEXT|CS and SerieM; NONE switches it off.
 */
class LoginProviderUtilTest
{
	public static class SubjectLoginProvider implements LoginProvider
	{
		public LoginResult login()
		{
			return new LoginResult(new Subject());
		}
	}

	@Test
	void providerClassFollowsTheSections()
	{
		assertNull(LoginProviderUtil.getLoginProviderClassName(LoginProviderType.tonicServlet));
		assertEquals(SubjectLoginProvider.class.getName(),
				LoginProviderUtil.getLoginProviderClassName(LoginProviderType.integrationAdapter));
		assertEquals("com.example.SerieMLoginProvider",
				LoginProviderUtil.getLoginProviderClassName(LoginProviderType.offlineClient));
	}

	@Test
	void connectWithoutProviderPropertyUsesTheConfiguredProvider() throws Exception
	{
		assertNotNull(LoginProviderUtil.getDefaultLogin(new Properties()));

		LoginResult given = new LoginResult(new Subject());
		assertEquals(given, LoginProviderUtil.getDefaultLogin(LoginProviderUtil.getLoginProviderObjProps(given)));
	}
}
