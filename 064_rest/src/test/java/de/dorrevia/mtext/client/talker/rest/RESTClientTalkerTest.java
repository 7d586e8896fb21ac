package de.dorrevia.mtext.client.talker.rest;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import de.dorrevia.mtext.oidc.OIDCAuthSupport;
import de.dorrevia.mtext.oidc.OIDCAuthSupportInstance;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * A new authentication through the REST talker returns to its caller.
 */
class RESTClientTalkerTest
{
	/** The talker never set up an authentication feature, so the provider call fails. */
	@Test
	void callAuthReturnsWhenTheProviderCallFails()
	{
		OIDCAuthSupportInstance.getInstance().set((OIDCAuthSupport) Proxy.newProxyInstance(OIDCAuthSupport.class.getClassLoader(),
				new Class<?>[] { OIDCAuthSupport.class }, (proxy, method, args) -> null));
		RESTClientTalker talker = new RESTClientTalker(0, null, null, null, false);
		try
		{
			assertTimeoutPreemptively(Duration.ofSeconds(10), () -> talker.callAuth(null));
		}
		finally
		{
			talker.cleanup();
			OIDCAuthSupportInstance.getInstance().set(null);
		}
	}
}
