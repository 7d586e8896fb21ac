package de.dorrevia.mtext.afpbox.internal.common;

/**
 * Maps nullable Integers to and from raw fields where an all-ones value means absent.
 */
public class AFPWeirdIntegers
{
    private AFPWeirdIntegers()
    {
        // static accessor
    }

    /** Returns -1 for null, 0 for -1, the raw value otherwise. */
    public static int encode(Integer value)
    {
        // For -1 this is not the inverse of decodeSigned: -1 is written as 0, so
        // decodeSigned(encode(-1)) returns 0.
        if(value == null)
        {
            return -1;
        }
        else if (value == -1)
        {
            return 0;
        }
        else
        {
            return value;
        }
    }

    /** Returns null for -1, the raw value otherwise. */
    public static Integer decodeSigned(int rawValue)
    {
        return (rawValue != -1) ? rawValue : null;
    }

    /** Returns null for 0xFF, the unsigned byte value otherwise. */
    public static Integer decodeByte(int rawValue)
    {
        // Masking first lets sign-extended input work, e.g. a byte 0xFF passed as -1 still decodes
        // to null.
        rawValue = rawValue & 0xFF;
        return (rawValue != 0xFF) ? rawValue : null;
    }

    /** Returns null for 0xFFFF, the unsigned word value otherwise. */
    public static Integer decodeWord(int rawValue)
    {
        rawValue = rawValue & 0xFFFF;
        return (rawValue != 0xFFFF) ? rawValue : null;
    }

    /** Returns null for 0xFFFFFF, the unsigned 3-byte value otherwise. */
    public static Integer decode3Bytes(int rawValue)
    {
        rawValue = rawValue & 0xFFFFFF;
        return (rawValue != 0xFFFFFF) ? rawValue : null;
    }
}
