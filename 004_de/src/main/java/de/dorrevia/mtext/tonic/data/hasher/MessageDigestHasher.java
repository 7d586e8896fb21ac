/*
 * Feeds bytes into a java.security.MessageDigest and returns the digest as hex through
 * StringUtilities.byte2Hex.
 */
package de.dorrevia.mtext.tonic.data.hasher;

import de.dorrevia.mtext.util.StringUtilities;

import java.security.MessageDigest;

public class MessageDigestHasher extends AbstractHasher
{
    private final MessageDigest mDigest;

    public MessageDigestHasher(MessageDigest digest)
    {
        mDigest = digest;
    }

    @Override
    public void add(byte b)
    {
        mDigest.update(b);
    }

    @Override
    public void add(byte[] buffer, int offset, int length)
    {
        mDigest.update(buffer, offset, length);
    }

    @Override
    public String computeHash()
    {
        // digest() also resets the MessageDigest, so the next add starts a new hash.
        return StringUtilities.byte2Hex(mDigest.digest());
    }
}
