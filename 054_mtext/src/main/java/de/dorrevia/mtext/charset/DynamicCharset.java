/*
 * Builds a byte mapping for one block, in which appendChar hands out byte codes to chars on
 * demand, starting at 34. Two maps are kept in step, one from char to byte for encode and one from
 * byte to char for decode. At most 222 chars can be assigned, the codes 34 to 255. The name is
 * "kwDynamicCharset" followed by the block id.
 */
package de.dorrevia.mtext.charset;

import java.nio.charset.Charset;
import java.util.HashMap;

public class DynamicCharset
{
    /**
     * This byte is written for any char that has no assigned code.
     */
    private static byte REPLACEMENT_BYTE = 0;
    public static final String CHARSET_NAME_BASE = "kwDynamicCharset";

    private static String createName (int templateBlockId)
    {
        return CHARSET_NAME_BASE + templateBlockId;
    }

    private final String mName;
    private HashMap<Character, Byte> mEncodeMapping;
    private HashMap<Byte, Character> mDecodeMapping;
    /**
     * Holds the next code to hand out; appendChar never assigns a code below 34.
     */
    private int mLastChar;

    private static final Charset ASCII_CHARSET = Charset.forName("ASCII");


    public DynamicCharset (int templateBlockId)
    {
        mName = createName(templateBlockId);
        mEncodeMapping = new HashMap<Character, Byte>();
        mDecodeMapping = new HashMap<Byte, Character>();
        mLastChar = 34;
    }

    public boolean contains (Charset cs)
    {
        // Only a charset equal to ASCII gives true.
        return ASCII_CHARSET.equals(cs);
    }

    public byte[] encode (String value)
    {
        // One byte is written per UTF-16 char, so a surrogate pair takes two bytes.
        byte[] result = new byte[value.length()];
        int length = value.length();
        for (int i = 0 ; i < length ; i++)
        {
            char c = value.charAt(i);
            final Byte mapping = mEncodeMapping.get(c);
            if (mapping != null)
            {
                result[i] = mapping;
            }
            else
                result[i] = REPLACEMENT_BYTE;
        }

        return result;
    }

    public String decode (byte[] in)
    {
        int length = in.length;
        StringBuilder result = new StringBuilder(length);

        for (int i = 0 ; i < length ; i++)
        {
            byte b = in[i];

            // The key is the signed byte, the same form appendChar stores, so code 200 is both
            // stored and looked up as -56.
            final Character mapping = mDecodeMapping.get(b);
            if (mapping != null)
                result.append(mapping);
            else
                result.append('\0');
        }


        return result.toString();
    }

    public boolean hasChar (char c)
    {
        final Byte mapping = mEncodeMapping.get(c);

        if (mapping != null)
            return true;

        return false;
    }

    /**
     * A known char returns its existing code; a new char gets the next code, so the first three
     * new chars get 34, 35 and 36. Once 255 has been given out, mLastChar is 256, and every
     * further new char returns -1 without being stored.
     */
    public int appendChar (char c)
    {
        final Byte mapping = mEncodeMapping.get(c);

        // Codes above 127 are stored as negative bytes, so the mask restores 0 to 255.
        if (mapping != null)
            return mapping & 0xFF;

        if (mLastChar < 256)
        {
            mEncodeMapping.put(c, (byte)mLastChar);
            mDecodeMapping.put((byte)mLastChar, c);

            return mLastChar++;
        }
        else
            return -1;
    }

    public String name ()
    {
        return mName;
    }

}
