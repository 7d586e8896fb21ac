package de.dorrevia.mtext.util.misc;

import de.dorrevia.util.crypto.blowfish.Blowfish;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.charset.StandardCharsets;

/**
 * Provides methods for encrypting and decrypting strings with Blowfish
 * using a static key. Encrypted values are hex encoded.<p>
 */
@SuppressFBWarnings("SECHCK")
public class UserEnc
{
    // Static key for blowfish encryption (placeholder).
    private static final byte[] BLOWFISH_KEY_BYTES = {80, 76, 65, 67, 69, 72, 79, 76, 68, 69, 82, 95, 75, 69, 89};

    /**
     * 
     * @param encoded
     * @return decoded, if decoding was possible.
     * @throws NumberFormatException, if decoding is not possible.
     */
    public static String decrypt(String encoded) throws NumberFormatException
    {
    	if (encoded == null)
    		return null;
    	
        byte[] bfKey = getHashBytes();

        Blowfish blowfish = new Blowfish(bfKey);
                
        byte[] decoded;
        try {
            decoded = blowfish.decrypt(hexNumberToBytes(encoded));
        } catch (RuntimeException e) {
            throw new NumberFormatException(e.getMessage());
        }
        int len = decoded.length;
        for (int i = 0; i < decoded.length; i++) {
            if (decoded[i] == 0) {
                len = i; // end of string.
                break;
            }
        }

        return new String(decoded, 0, len, StandardCharsets.UTF_8);
    }

    private static byte[] getHashBytes()
    {
        return BLOWFISH_KEY_BYTES;
    }

    /**
     * @param original
     * @return the encrypted value as hex string.
     */
    public static String encrypt(String original)
    {
    	if (original == null)
    		return null;
    	
        return encrypt(original.getBytes(StandardCharsets.UTF_8));
    }


    /**
     * @param original
     * @return the encrypted value as hex string.
     */
    public static String encrypt(byte[] original)
    {
        Blowfish blowfish = new Blowfish(getHashBytes());
        byte[] encoded = blowfish.encrypt(original);

        StringBuffer hexString = new StringBuffer();
        for (int index = 0; index < encoded.length; index++) {
            hexString.append(byteToHexNumber(encoded[index]));
        }
        return hexString.toString();
    }

    /**
     * @param nibble
     * @return the upper case hex digit of the lower four bits.
     */
    protected static char byteToHexDigit(byte nibble)
    {
        char value = (char) (nibble & 0x0F);
        if (value > 9) // 0x0A-0x0F -> 65-..
            return (char) (value - 10 + 65);

        return (char) (value + 48);
    }

    /**
     * @param byteValue
     * @return two hex digits.
     */
    protected static String byteToHexNumber(byte byteValue)
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append(byteToHexDigit((byte) ((byteValue >> 4) & 0x0F)));
        buffer.append(byteToHexDigit((byte) (byteValue & 0x0F)));
        return buffer.toString();
    }

    /**
     * Call with digit as char.<p>
     *
     * @param hexDigit
     * @return 0-15 if ok.
     */
    protected static byte hexDigitToByte(char hexDigit) throws NumberFormatException
    {
        char value = Character.toUpperCase(hexDigit);

        if (value >= '0' && value <= '9')
            return (byte) (value - 48);
        else if (value >= 'A' && value <= 'F')
            return (byte) (value - 65 + 10);

        throw new NumberFormatException("'" + hexDigit + "' is not valid hexadecimal digit.");
    }

    /**
     * @param hexNumber of the form "xxxx"
     * @return array of bytes to convert.
     * @throws NumberFormatException if string cannot be converted.
     */
    protected static byte[] hexNumberToBytes(String hexNumber) throws NumberFormatException
    {
    	String value = hexNumber;
    	int size = value.length();
        if (size % 2 > 0) { 	// odd number of digits.
            // Pad with a leading zero.
        	value = "0" + hexNumber;
        	size++;
        }

        byte result[] = new byte[size / 2];

        for (int index = 0; index < result.length; index++) {
            result[index] = (byte) ((hexDigitToByte(value.charAt(index * 2)) << 4) + hexDigitToByte(value.charAt(index * 2 + 1)));
        }

        return result;
    }

}
