/*
 * A MessageDigestHasher for SHA-256. Its constructor throws NoSuchAlgorithmException when no
 * provider offers that algorithm.
 */
package de.dorrevia.mtext.tonic.data.hasher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA256Hasher extends MessageDigestHasher
{
    public SHA256Hasher() throws NoSuchAlgorithmException
    {
        super(MessageDigest.getInstance("SHA-256"));
    }
}
