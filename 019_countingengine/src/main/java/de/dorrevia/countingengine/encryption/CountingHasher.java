package de.dorrevia.countingengine.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * SHA hash of the counting data; CountingDBOperation encrypts it with AES to form the checksum
 * stored beside each counter row.
 */
public final class CountingHasher {

	private static final String ALGORITHM = "SHA-256";

	private CountingHasher() {}

	/**
	 * Hashes the given counting data
	 * @param countingData	data to be hashed
	 * @return				Base64 of the SHA-256 hash of the UTF-8 bytes of the data
	 */
	public static String getSHA(String countingData) {
		try {
			MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
			byte[] hash = digest.digest(countingData.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(hash);
		} catch (NoSuchAlgorithmException e) {
			// every Java platform has to provide SHA-256
			throw new IllegalStateException(ALGORITHM + " is not available", e);
		}
	}
}
