package de.dorrevia.mtext.tonic.data.hasher;

import java.util.zip.Checksum;

public class ChecksumHasher extends AbstractHasher
{
    private final Checksum mChecksum;

    public ChecksumHasher(Checksum checksum)
    {
        mChecksum = checksum;
    }

    @Override
    public void add(byte b)
    {
        mChecksum.update(b);
    }

    @Override
    public void add(byte[] buffer, int offset, int length)
    {
        mChecksum.update(buffer, offset, length);
    }

    @Override
    public String computeHash()
    {
        // Not zero-padded: 0x0000abcd gives "abcd". The reset makes the next add start a new hash.
        long value = mChecksum.getValue();
        mChecksum.reset();
        return Long.toHexString(value);
    }
}
