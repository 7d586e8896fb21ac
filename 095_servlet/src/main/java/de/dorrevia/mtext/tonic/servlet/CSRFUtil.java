package de.dorrevia.mtext.tonic.servlet;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * CSRF tokens bound to a user's login id: the UI pages hand one to the browser editor, which sends
 * it back (header x-kw-csrf-token or form field csrfToken) with every changing request. A token
 * is a random nonce with an HMAC over the login id and the nonce, keyed with a secret of this
 * server process, so tokens need no server-side state.
 */
public final class CSRFUtil
{
	private static final String ALGORITHM = "HmacSHA256";
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final byte[] SECRET = new byte[32];
	static
	{
		RANDOM.nextBytes(SECRET);
	}

	/** The token can't be made or read. */
	public static class CSRFException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public CSRFException(String message, Throwable cause)
		{
			super(message, cause);
		}
	}

	/** The token doesn't belong to the user. */
	public static class CSRFValidationException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public CSRFValidationException(String message)
		{
			super(message);
		}
	}

	private CSRFUtil()
	{
	}

	public static String createCSRF(String loginId) throws CSRFException
	{
		byte[] nonce = new byte[16];
		RANDOM.nextBytes(nonce);
		String encodedNonce = encode(nonce);
		return encodedNonce + "." + encode(sign(loginId, encodedNonce));
	}

	public static void validateCSRF(String token, String loginId) throws CSRFException, CSRFValidationException
	{
		int dot = token.indexOf('.');
		if (dot <= 0)
			throw new CSRFException("Malformed CSRF token.", null);
		byte[] signature;
		try
		{
			signature = Base64.getUrlDecoder().decode(token.substring(dot + 1));
		}
		catch (IllegalArgumentException e)
		{
			throw new CSRFException("Malformed CSRF token.", e);
		}
		if (!MessageDigest.isEqual(signature, sign(loginId, token.substring(0, dot))))
			throw new CSRFValidationException("Invalid CSRF token.");
	}

	private static byte[] sign(String loginId, String nonce) throws CSRFException
	{
		try
		{
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(SECRET, ALGORITHM));
			return mac.doFinal((String.valueOf(loginId) + '\n' + nonce).getBytes(StandardCharsets.UTF_8));
		}
		catch (GeneralSecurityException e)
		{
			throw new CSRFException("Cannot sign CSRF token. " + e.getMessage(), e);
		}
	}

	private static String encode(byte[] data)
	{
		return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
	}
}
