/*
 * A MessageDigestHasher using the JCA algorithm name "SHA", which denotes SHA-1. Construction
 * throws NoSuchAlgorithmException when no provider offers it.
 */
package de.dorrevia.mtext.tonic.data.hasher;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHAHasher extends MessageDigestHasher
{
    @SuppressFBWarnings("SECSHA1")
    public SHAHasher() throws NoSuchAlgorithmException
    {
        super(MessageDigest.getInstance("SHA"));
    }
}
