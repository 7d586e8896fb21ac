/*
 * Supplies an RSA private key from constants held in the class: every accessor returns the same
 * static field, so all instances expose identical values, and getEncoded hands each caller that
 * one shared array rather than a copy.
 */
package de.dorrevia.countingengine.encryption;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

public class CountingRSAPrivateKey implements RSAPrivateKey {

	// PKCS#8 encoded private key
	private static final byte[] KEY = {0};
	private static final BigInteger MODULUS = new BigInteger("0");
    private static final BigInteger PRIVATE_EXPONENT = new BigInteger("0");

	/* (non-Javadoc)
	 * @see java.security.Key#getAlgorithm()
	 */
	@Override
	public String getAlgorithm() {
		return "RSA";
	}

	/* (non-Javadoc)
	 * @see java.security.Key#getFormat()
	 */
	@Override
	public String getFormat() {
		// Declares the encoding of the bytes that getEncoded returns.
		return "PKCS#8";
	}

	/* (non-Javadoc)
	 * @see java.security.Key#getEncoded()
	 */
	@Override
	public byte[] getEncoded() {
		return KEY;
	}

	/* (non-Javadoc)
	 * @see java.security.interfaces.RSAKey#getModulus()
	 */
	@Override
	public BigInteger getModulus() {
		return MODULUS;
	}

	/* (non-Javadoc)
	 * @see java.security.interfaces.RSAPrivateKey#getPrivateExponent()
	 */
	@Override
	public BigInteger getPrivateExponent() {
		return PRIVATE_EXPONENT;
	}
}
