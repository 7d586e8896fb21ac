/*
 * Derives a code page from the double-byte x-IBM300 charset and checks that the bytes of two
 * spaces, as Java encodes them, decode to two space code points and encode back to exactly those
 * bytes.
 */
package de.dorrevia.mtext.afpbox.foca.codepage;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.nio.charset.Charset;

import org.junit.jupiter.api.Test;

class AFPCharsetCodePagesTest
{
    @Test
    void doubleByteCharsetReadsTwoBytesPerCodePoint() throws Exception
    {
        Charset charset = Charset.forName("x-IBM300");
        AFPCodePage page = AFPCharsetCodePages.forCharset(charset);

        byte[] twoSpaces = "  ".getBytes(charset);
        int space = page.getSpaceCharacterCodePoint();
        assertArrayEquals(new int[] { space, space }, page.getCodePointCodec().decodeCodePoints(twoSpaces));
        assertArrayEquals(twoSpaces, page.getCodePointCodec().encodeCodePoints(new int[] { space, space }));
    }
}
