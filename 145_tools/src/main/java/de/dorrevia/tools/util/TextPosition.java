/*
 * Holds a text range as start offset and length, with -1 meaning unset; isOverPosition tells
 * whether another range, for example (12,3), lies wholly inside this one, for example (10,5).
 */
package de.dorrevia.tools.util;

public class TextPosition
{
    public int offset = -1;
    public int length = -1;

    public int getEnd()
    {
        return offset + length;
    }

    public boolean isOverPosition( int aOffset,
                                   int aLength )
    {
        int aEnd = aOffset + aLength;

        int end = getEnd();

        if (aOffset >= offset && aEnd <= end)
        {
            return true;
        }

        return false;
    }
}
