/*
 * Converts long, double and int values to their big-endian bytes (8, 8 and 4) with ByteBuffer and
 * passes them to the byte-array add.
 */
package de.dorrevia.mtext.tonic.data.hasher;

import java.nio.ByteBuffer;

public abstract class AbstractHasher extends Hasher
{
    @Override
    public void addLong(long i)
    {
        add(ByteBuffer.allocate(8).putLong(i).array());
    }

    @Override
    public void addDouble(double i)
    {
        add(ByteBuffer.allocate(8).putDouble(i).array());
    }

    @Override
    public void addInt(int i)
    {
        add(ByteBuffer.allocate(4).putInt(i).array());
    }
}
