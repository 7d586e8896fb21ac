/*
 * A MessageDigestHasher for SHA-224. Its constructor throws NoSuchAlgorithmException when no
 * provider offers that algorithm.
 */
package de.dorrevia.mtext.tonic.data.hasher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA224Hasher extends MessageDigestHasher
{
    public SHA224Hasher() throws NoSuchAlgorithmException
    {
        super(MessageDigest.getInstance("SHA-224"));
    }
}
