/*
 * Encrypts strings with AES in CBC mode under a 256-bit key that each instance generates in its
 * constructor and keeps only in memory, so only the same instance can decrypt what it encrypted.
 * encrypt draws a fresh random IV per call and returns Base64 of the IV followed by the
 * ciphertext; decrypt reverses that layout.
 */
package de.dorrevia.countingengine.encryption;

import de.dorrevia.countingengine.exceptions.CountingAESException;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AES Encryption methods for symmetrical data protection
 */
public class CountingAESEncryption {
	private static final Log LOG = LogFactory.getLog(CountingAESEncryption.class);

	/**
	 * AES block size in bytes; CBC needs an IV of exactly this length, and decrypt relies on it to
	 * split the IV from the ciphertext.
	 */
	private static final int IV_LENGTH = 16;

	private SecretKey mKey;
	private final SecureRandom mRandom = new SecureRandom();

	public CountingAESEncryption() {
	    try {
		    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            mKey = keyGenerator.generateKey();
	    } catch (NoSuchAlgorithmException e) {
		    // The error is only logged and mKey stays null, so every later encrypt or decrypt
		    // fails inside its try and ends as a CountingAESException.
		    LOG.error("Wrong algorithm for encrypt.", e);
	    }
	}

	/**
	 * Encrypts the data using symmetrical AES encryption
	 * @param message	data to be encrypted
	 * @return			format Base64 encoded IV followed by the encrypted data
	 * @throws CountingAESException
	 */
	public String encrypt(String message) throws CountingAESException {
		try {
	        byte[] iv = new byte[IV_LENGTH];
	        mRandom.nextBytes(iv);
            Cipher encryptionCipher = Cipher.getInstance( "AES/CBC/PKCS5Padding");
	        encryptionCipher.init(Cipher.ENCRYPT_MODE, mKey, new IvParameterSpec(iv));
	        byte[] encryptedMessageBytes = encryptionCipher.doFinal(message.getBytes());
	        // Example: a 20-byte message pads to 32 ciphertext bytes, so output holds 16 + 32 = 48
	        // bytes, which Base64 turns into 64 characters.
	        byte[] output = new byte[iv.length + encryptedMessageBytes.length];
	        System.arraycopy(iv, 0, output, 0, iv.length);
	        System.arraycopy(encryptedMessageBytes, 0, output, iv.length, encryptedMessageBytes.length);
	        return Base64.getEncoder().encodeToString(output);
		} catch (Exception e) {
			LOG.error("Data encryption failed", e);
			throw new CountingAESException("Failed to encrypt data", e);
		}
	}
	
	/**
	 * Decrypts data using symmetrical AES encryption
	 * @param encryptedMessage		data to be decrypted
	 * @return						decrypted data
	 * @throws CountingAESException	when decryption failed
	 */
	public String decrypt(String encryptedMessage) throws CountingAESException {
        try {
	        byte[] decodeBytes = Base64.getDecoder().decode(encryptedMessage);
            Cipher decryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 decoded bytes are the IV that encrypt wrote in front; doFinal below
            // reads only the bytes after them.
            decryptionCipher.init(Cipher.DECRYPT_MODE, mKey, new IvParameterSpec(decodeBytes, 0, IV_LENGTH));
            byte[] decryptedMessageBytes = decryptionCipher.doFinal(decodeBytes, IV_LENGTH, decodeBytes.length - IV_LENGTH);
            return new String(decryptedMessageBytes);
		} catch (Exception e) {
			LOG.error("Data decryption failed", e);
			throw new CountingAESException("Failed to decrypt data", e);
		}
	}
}
