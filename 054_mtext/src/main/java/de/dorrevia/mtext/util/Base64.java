package de.dorrevia.mtext.util;

/**
 * Base64 conversion of binary data with the standard alphabet. The work is done by
 * {@link java.util.Base64}.
 */
public class Base64
{
    private Base64()
    {
    }

    /**
     * @return the Base64 text of the bytes, without line breaks
     */
    public static String encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Line breaks and other characters outside the Base64 alphabet are skipped.
     *
     * @return the decoded bytes, or <code>null</code> if the text is no valid Base64
     */
    public static byte[] decode(String data)
    {
        try
        {
            return java.util.Base64.getMimeDecoder().decode(data);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }
}
