package de.dorrevia.mtext.tonic.servlet.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.util.Base64;
import de.dorrevia.mtext.util.security.RSADigest;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The credentials cookie: encrypted with the web application's public key, read back with its
 * private key (a cookie of an earlier server run, so not from the manager's cache).
 */
class CredentialsCookieManagerTest
{
	@Test
	void cookieOfAnEarlierRunIsReadBack() throws Exception
	{
		byte[] encrypted = RSADigest.encryptData(
				RSADigest.readPublicKeyFromFile(CredentialsCookieManager.class.getResourceAsStream("public.key")),
				"alice\nsecret\n \ntrue\n".getBytes(StandardCharsets.UTF_8));
		String cookie = Base64.encode(encrypted).replace("=", "-");

		CredentialsCookieManager.Credentials credentials = CredentialsCookieManager.getInstance().decrypt(cookie);
		assertEquals("alice", credentials.getLoginId());
		assertEquals("secret", credentials.getPassword());
		assertTrue(credentials.getUseSecurityToken());
	}

	@Test
	void encryptedCookieIsAPlainCookieValue() throws Exception
	{
		String cookie = CredentialsCookieManager.getInstance().encrypt(
				new CredentialsCookieManager.Credentials("alice", "secret", null, false));
		assertTrue(cookie.matches("[A-Za-z0-9+/-]+"), cookie);
	}
}
