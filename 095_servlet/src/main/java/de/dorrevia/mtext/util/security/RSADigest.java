/*
 * Reads RSA keys from DER-encoded streams and encrypts or decrypts data of any length by cutting
 * it into chunks that fit in one RSA block. Encryption and decryption share one loop; only the
 * chunk size differs.
 */
package de.dorrevia.mtext.util.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA keys read from DER files (PKCS#8 private, X.509 public) and RSA/ECB/PKCS1 encryption of
 * data of any length, block by block.
 */
public final class RSADigest
{
	private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	// PKCS#1 v1.5 padding takes 11 bytes of each block
	private static final int PADDING = 11;

	private RSADigest()
	{
	}

	public static PrivateKey readPrivateKeyFromFile(InputStream in) throws IOException
	{
		try
		{
			return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(readAll(in)));
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("Cannot read RSA private key. " + e.getMessage(), e);
		}
	}

	public static PublicKey readPublicKeyFromFile(InputStream in) throws IOException
	{
		try
		{
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(readAll(in)));
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("Cannot read RSA public key. " + e.getMessage(), e);
		}
	}

	public static byte[] encryptData(PublicKey key, byte[] data) throws IOException
	{
		// Each RSA block holds the key's byte length minus the padding. A 2048-bit key takes
		// 245-byte chunks and writes 256 bytes for each, so 600 bytes split into 245, 245 and 110
		// and give 768 bytes.
		return crypt(Cipher.ENCRYPT_MODE, key, data, blockSize(key) - PADDING);
	}

	public static byte[] decryptData(PrivateKey key, byte[] data) throws IOException
	{
		// Ciphertext comes in whole blocks, so it is read back one key length at a time.
		return crypt(Cipher.DECRYPT_MODE, key, data, blockSize(key));
	}

	private static byte[] crypt(int mode, Key key, byte[] data, int chunk) throws IOException
	{
		try
		{
			Cipher cipher = Cipher.getInstance(TRANSFORMATION);
			cipher.init(mode, key);
			ByteArrayOutputStream out = new ByteArrayOutputStream(data.length + chunk);
			// Calling doFinal on each chunk resets the cipher for the next one. Empty data skips
			// the loop and gives an empty result.
			for (int pos = 0; pos < data.length; pos += chunk)
				out.write(cipher.doFinal(data, pos, Math.min(chunk, data.length - pos)));
			return out.toByteArray();
		}
		catch (GeneralSecurityException e)
		{
			throw new IOException("RSA " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption") + " failed. " + e.getMessage(), e);
		}
	}

	private static int blockSize(Key key)
	{
		// The modulus bit length, rounded up to whole bytes.
		return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		// A missing resource stream arrives as null and fails here rather than in the key factory;
		// try-with-resources closes the stream after reading.
		if (in == null)
			throw new IOException("Key file not found.");
		try (InputStream stream = in)
		{
			return stream.readAllBytes();
		}
	}
}
