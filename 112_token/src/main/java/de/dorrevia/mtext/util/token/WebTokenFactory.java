/*
 * Lazily created singleton that holds key bytes decoded from an embedded Base64 constant. It
 * creates and parses WebToken objects, and gives them HMAC-SHA256 signing and AES-GCM encryption.
 * Each key is built by XOR of two equal slices of the decoded bytes: the HMAC key from bytes 0 to
 * 255 and the AES key from bytes 256 to 287. WebToken calls get() itself and uses the
 * package-private crypto methods.
 */
package de.dorrevia.mtext.util.token;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class WebTokenFactory {
	/**
	 * Set once by get() under the class lock and never reset.
	 */
	private static WebTokenFactory instance;

	private static final String BASIC = "f2L/F47hfT5zIxCT+HGxmNA3MEhZ4UFccL5X5m+hMW9Xbivhn82B8uPq52ADtOesFEQm4PyLimEQJRcf5kpP4APrcrTJfNNQdHxEw3K4xL+JElo0LnAF9hiHoZCfJyUJKDo+QgGyAd2Kn2UzOuhcvCsdrgdrgdgsrhzjEDFdrgrnnzzlIwrtQoDOn8YVYA/qGIeKUm3F1E1KGAR+n459Xke771U8Z5UIsEJnc6ng9T7UD1myVj5Bcn/FqtqyP30Q0b6Va57gWdI7Zb36vRlZRDnNnXJ+RqTmKaiOMVxs4IYF9w3rIruCR9tsAjEyKHSJXkwWEdwiMY/uSfHzyq/fLpRV6gppjG5s+PihERt5PkuWvA3vDaGC8HBasqAZqgPn";
	private final byte[] basic;

	private WebTokenFactory() throws WebTokenException {
		Base64.Decoder decoder = Base64.getDecoder();
		// Key extraction below reads up to index 287, so the decoded array must hold at least 288
		// bytes.
		basic = decoder.decode(BASIC);
	}

	/**
	 * Locks on the class so concurrent first calls build only one instance.
	 */
	public static WebTokenFactory get() throws WebTokenException {
		synchronized (WebTokenFactory.class) {
			if (instance == null) {
				instance = new WebTokenFactory();
			}

			return instance;
		}
	}

	public WebToken createNewToken(int tokenValiditySeconds, String loginId, String pwd,
			Map<String, String> userProperties) throws WebTokenException {
		return new WebToken(tokenValiditySeconds, loginId, pwd, userProperties);
	}

	public WebToken getTokenFromExternalFormat(String externalFormat) throws WebTokenException {
		return new WebToken(externalFormat);
	}

	/**
	 * Builds a 128-byte HMAC key as basic[i] XOR basic[i + 128]. The 32-byte digest comes back
	 * URL-safe Base64 with padding, 44 characters.
	 */
	String createSignature(byte[] data) throws WebTokenException {
		// extract key
		byte[] buffer = new byte[128];
		System.arraycopy(basic, 0, buffer, 0, 128);
		for (int i = 0; i < 128; i++) {
			buffer[i] ^= basic[i + 128];
		}

		try {
			Mac mac = Mac.getInstance("HmacSHA256");

			SecretKeySpec secretKey = new SecretKeySpec(buffer, "HmacSHA256");
			mac.init(secretKey);

			byte[] hash = mac.doFinal(data);

			Base64.Encoder encoder = Base64.getUrlEncoder();
			return encoder.encodeToString(hash);
		} catch (GeneralSecurityException ex) {
			throw new WebTokenException(ex);
		}
	}

	/**
	 * Recomputes the signature and compares the strings, so any difference, even in padding,
	 * throws WebTokenInvalidSignatureException.
	 */
	void verifySignature(byte[] data, String signature) throws WebTokenException {
		String expectedSignature = createSignature(data);
		if (!expectedSignature.equals(signature)) {
			throw new WebTokenInvalidSignatureException("Invalid signature");
		}
	}

	byte[] encrypt(long issuedAt, byte[] dataBlob) throws WebTokenException {
		return deOrEncrypt(issuedAt, dataBlob, true);
	}

	byte[] decrypt(long issuedAt, byte[] encryptedDataBlob) throws WebTokenException {
		return deOrEncrypt(issuedAt, encryptedDataBlob, false);
	}

	private byte[] deOrEncrypt(long issuedAt, byte[] dataBlob, boolean encrypt) throws WebTokenException {
		int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;

		// nonce built from the issue time
		byte[] nonce = ByteBuffer.allocate(16).putLong(issuedAt).putLong(issuedAt).array();

		// extract key
		byte[] buffer = new byte[16];
		// AES-128 key: bytes 256 to 271 XOR bytes 272 to 287.
		System.arraycopy(basic, 256, buffer, 0, 16);
		for (int i = 0; i < 16; i++) {
			buffer[i] ^= basic[i + 256 + 16];
		}

		try {
			// A 128-bit tag, so ciphertext is 16 bytes longer than plaintext.
			GCMParameterSpec spec = new GCMParameterSpec(128, nonce);

			SecretKeySpec keySpec = new SecretKeySpec(buffer, "AES");

			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, keySpec, spec);

			// On decrypt, a tag mismatch raises AEADBadTagException, a GeneralSecurityException,
			// wrapped below.
			return cipher.doFinal(dataBlob);
		} catch (GeneralSecurityException ex) {
			throw new WebTokenException(ex);
		}
	}
}
