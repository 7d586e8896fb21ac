package de.dorrevia.fontbox.ttf;

import java.io.EOFException;
import java.io.IOException;

/**
 * Positionable source of big-endian TrueType data that the tables read from.
 */
public abstract class TTFDataStream
{
    /**
     * @return the next byte as 0 to 255, or -1 at the end of the data
     * @throws IOException If there is an error reading the data.
     */
    public abstract int read() throws IOException;

    /**
     * @param pos byte position from the start of the font data
     * @throws IOException If there is an error seeking.
     */
    public abstract void seek( long pos ) throws IOException;

    public int readUnsignedByte() throws IOException
    {
        int b = read();
        if (b < 0)
        {
            throw new EOFException( "Premature end of TrueType data" );
        }
        return b;
    }

    public int readUnsignedShort() throws IOException
    {
        int high = readUnsignedByte();
        return (high << 8) | readUnsignedByte();
    }

    public short readSignedShort() throws IOException
    {
        return (short) readUnsignedShort();
    }
}
