package de.dorrevia.mtext.util.misc;

import de.dorrevia.util.crypto.blowfish.Blowfish;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.StandardCharsets;

/**
 * Encrypts Strings used for passwords. The resulting encrypted String can directly be stored in
 * configuration files so that the configuration files do not need to be accessible only by
 * privileged users (as with a password present in plain text).<br>
 */
@SuppressFBWarnings("SECHCK")
public class PasswordEncryptor
{
    /**
     * Key/seed used for encryption.
     */
    private static final byte[] BLOWFISH_KEY_BYTES =
        "BLOWFISH_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);
    
    // ==========================================================================

    /**
     * Creates a new PasswordEncrypter instance. Private constructor because is not meant to be
     * instantiated but to only provide a facade to construct the resulting String.
     */
    private PasswordEncryptor()
    {
    }

    // ==========================================================================

    /**
     * Decoded a password encoded by an instance of this class.
     * @param encoded
     *          The Blowfish encoded resulting String from a password encoded by using an instance of
     *          this class
     * @return The decoded password
     * @throws NumberFormatException if some error occurred during decoding.
     */
    public static String decode(String encoded)
        throws NumberFormatException
    {
        if (encoded == null) return null;
        
        byte[] blowfishKey = getHashBytes();

        // blowfish tool
        Blowfish blowfish = new Blowfish(blowfishKey);

        byte [] decoded;
        
        try
        {
            decoded = blowfish.decrypt(hexNumberToBytes(encoded));
        }
        catch (RuntimeException e) // TODO check if exception can be narrowed down
        {        
            throw new NumberFormatException(e.getMessage());
        }

        int len = decoded.length;

        // go to the first 0
        for (int i=0;i<decoded.length;i++)
        {
            if(decoded[i]== 0)
            {
                len = i;
                break;
            }
        }

        return new String(decoded, 0, len, StandardCharsets.UTF_8);
    }
    
    // ==========================================================================
    
    /**
     * Gets the hash bytes used to decode resp encode.
     * @return the hash/seed bytes used to initialize the encoder/decoder.
     */
    private static byte[] getHashBytes()
    {
        return BLOWFISH_KEY_BYTES;
    }
    
    // ==========================================================================
    
    /**
     * Encodes a String so that it is not stored in plain text. This is useful to not store
     * the original password in plain text in configuration files.
     * @param original
     *          String to be encoded
     * @return Encoded String
     */
    public static String encode(String original)
    {
        if (original == null) return null;
        return encode(original.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Encodes an array of bytes so that it is not stored in plain text. This is useful to not store
     * the original password in plain text in configuration files.
     * @param original  Bytes to encode
     * @return  String containing encoded bytes
     */
    public static String encode(byte[] original)
    {
        // blowfish tool
        Blowfish blowfish = new Blowfish(getHashBytes());

        // encode the string to blowfish
        byte[] encoded = blowfish.encrypt(original);

        // the resulting string
        StringBuffer hexString = new StringBuffer();
        for (int index = 0; index < encoded.length; index++)
        {
            hexString.append(byteToHexNumber(encoded[index]));
        }

        return hexString.toString();
    }

    // -----------------------------------------------------------------------------
    // some helper methods for the conversion from bytes to hex-numbers
    // -----------------------------------------------------------------------------

    /**
     * Convert a byte to a hexadecimal digit. The low-order nibble is used.
     * 
     * @param nibble
     *          The byte to convert to a hexadecimal digit.
     * @return The hexadecimal value for the low-order nibble.
     */
    protected static char byteToHexDigit(byte nibble)
    {
        char value = (char)(nibble & 0xF);

        if (value > 9)
        {
            return (char)(value - 10 + 'A');
        }
        else
        {
            return (char)(value + '0');
        }
    }

    /**
     * Convert a byte to a two-character hexadecimal number.
     * 
     * @param byteValue
     *          The byte to convert to a hexadecimal number.
     * @return The hexadecimal number of a byte in its two-character string representation.
     */
    protected static String byteToHexNumber(byte byteValue)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append(byteToHexDigit((byte)((byteValue >> 4) & 0xF)));
        buffer.append(byteToHexDigit((byte)(byteValue & 0xF)));
        return buffer.toString();
    }

    /**
     * Convert a hexadecimal digit to its byte value.
     * 
     * @param hexDigit
     *          A single hexadecimal digit as a character, such as '0' for the hexadecimal value 0, or
     *          'A' for the hexadecimal value 10.
     * @return The hexadecimal digit converted to its byte value.
     * @exception java.lang.NumberFormatException
     *              Invalid hexadecimal digit.
     */
    protected static byte hexDigitToByte(char hexDigit)
        throws NumberFormatException
    {
        char value = Character.toUpperCase(hexDigit);

        if (value >= '0' && value <= '9')
        {
            return (byte)(value - '0');
        }
        else if (value >= 'A' && value <= 'F')
        {
            return (byte)(value - 'A' + 10);
        }
        else
        {
            throw new NumberFormatException("'" + hexDigit + "' is not valid hexadecimal digit.");
        }
    }

    /**
     * Convert a hexadecimal number as a String to its byte value.
     * 
     * @param hexNumber
     *          A character string of hexadecimal digits, such as 'FF' for the hexadecimal value
     *          representation of 255, or '0800' for the hexadecimal value representation of 2048.
     * @return The hexadecimal number converted to its consituent byte values.
     * @exception java.lang.NumberFormatException
     *              Invalid hexadecimal number.
     */
    protected static byte[] hexNumberToBytes(String hexNumber)
        throws NumberFormatException
    {
        String value = hexNumber;

        int size = value.length();
        int x = size % 2;

        if (x > 0)
        {
            value = "0" + hexNumber;
            size++;
        }

        byte[] result = new byte[(size / 2)];

        for (int index = 0; index < result.length; index++)
        {
            result[index] = (byte)((hexDigitToByte(value.charAt(index * 2)) << 4) +
                                     hexDigitToByte(value.charAt(index * 2 + 1)));
        }

        return result;
    }    
}
