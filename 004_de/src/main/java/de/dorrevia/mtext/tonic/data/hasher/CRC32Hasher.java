/*
 * A ChecksumHasher backed by java.util.zip.CRC32, producing an unpadded hex CRC-32.
 */
package de.dorrevia.mtext.tonic.data.hasher;

import java.util.zip.CRC32;

public class CRC32Hasher extends ChecksumHasher
{
    public CRC32Hasher()
    {
        super(new CRC32());
    }
}
