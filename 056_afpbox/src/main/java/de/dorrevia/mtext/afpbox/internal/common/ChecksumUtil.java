package de.dorrevia.mtext.afpbox.internal.common;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ChecksumUtil
{
    private static final int BUFFER_SIZE = 4096;

    private ChecksumUtil()
    {
        // static members only
    }

    /** Calculates a SHA digest from the given input stream. */
    public static byte[] sha(InputStream in) throws IOException
    {
        // The stream is read to its end but not closed; the caller keeps ownership.
        MessageDigest digest = getSHADigest();
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead;
        // read returns -1 only at end of stream; a zero-length read adds nothing to the digest.
        while ((bytesRead = in.read(buffer, 0, BUFFER_SIZE)) >= 0)
        {
            digest.update(buffer, 0, bytesRead);
        }

        return digest.digest();
    }

    @SuppressFBWarnings({"SECSHA1"})
    public static MessageDigest getSHADigest()
    {
        try
        {
            // "SHA" is SHA-1, not SHA-256 or SHA-3
            return MessageDigest.getInstance("SHA");
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-1, so this path is not expected to run.
            throw new IllegalStateException(); // very unlikely to happen
        }
    }
}
