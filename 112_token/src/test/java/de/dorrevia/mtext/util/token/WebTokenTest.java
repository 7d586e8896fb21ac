/*
 * Round-trips tokens from WebTokenFactory through their external string form. Also checks that a
 * spliced string fails the signature check and that an aged token fails the expiry check.
 */
package de.dorrevia.mtext.util.token;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Signed web tokens as the stateless auth filter reads them: issued, sent in external form, read
 * back, signature and expiry checked.
 */
class WebTokenTest
{
	@Test
	void tokenInExternalFormatIsReadBack() throws Exception
	{
		WebTokenFactory factory = WebTokenFactory.get();
		String external = factory.createNewToken(60, "alice", "secret", Map.of("dept", "sales")).toExternalFormat();

		WebToken token = factory.getTokenFromExternalFormat(external);
		token.checkValidity();

		assertEquals("alice", token.getLoginId());
		assertEquals("secret", token.getPassword());
		assertEquals(Map.of("dept", "sales"), token.getUserProperties());
	}

	@Test
	void changedTokenIsRefused() throws Exception
	{
		WebTokenFactory factory = WebTokenFactory.get();
		String external = factory.createNewToken(60, "alice", "secret", null).toExternalFormat();
		// The forgery keeps the first dot-separated segment of one token and appends the second
		// segment of a token issued to another user.
		String[] parts = external.split("\\.");
		String forged = parts[0] + "." + factory.createNewToken(60, "mallory", "x", null).toExternalFormat().split("\\.")[1];

		assertThrows(WebTokenInvalidSignatureException.class, () -> factory.getTokenFromExternalFormat(forged));
	}

	@Test
	void expiredTokenIsRefused() throws Exception
	{
		WebToken token = WebTokenFactory.get().createNewToken(60, "alice", "secret", null);

		// Validity is checked 61 seconds ahead, one past the 60 given at creation.
		assertThrows(WebTokenExpiredException.class, () -> token.checkValidity(System.currentTimeMillis() + 61_000));
	}
}
