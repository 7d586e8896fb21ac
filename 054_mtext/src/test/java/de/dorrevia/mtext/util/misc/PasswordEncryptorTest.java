/*
 * Checks PasswordEncryptor: encoding gives uppercase hex that decodes back, and damaged input
 * fails.
 */
package de.dorrevia.mtext.util.misc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PasswordEncryptorTest
{
    @Test
    void encodedPasswordIsHexAndDecodesBack()
    {
        String encoded = PasswordEncryptor.encode("s3cret pässword");

        // The hex comes in groups of 16 digits, that is whole blocks of 8 bytes.
        assertTrue(encoded.matches("([0-9A-F]{16})+"), encoded);
        // Changing only ä to a must change the result.
        assertNotEquals(PasswordEncryptor.encode("s3cret password"), encoded);
        // The round trip must keep ä, so the text is converted to bytes and back without loss.
        assertEquals("s3cret pässword", PasswordEncryptor.decode(encoded));
    }

    @Test
    void damagedValuesFailAsNumberFormatException()
    {
        // not hexadecimal, and not a whole number of cipher blocks
        assertThrows(NumberFormatException.class, () -> PasswordEncryptor.decode("XYZ"));
        // ABCD is valid hex but only 2 bytes, less than a whole block.
        assertThrows(NumberFormatException.class, () -> PasswordEncryptor.decode("ABCD"));
    }
}
