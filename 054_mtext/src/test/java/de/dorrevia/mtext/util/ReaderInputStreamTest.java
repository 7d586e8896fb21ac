/*
 * Checks that ReaderInputStream gives the same bytes as String.getBytes for the text of the
 * reader.
 */
package de.dorrevia.mtext.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ReaderInputStreamTest
{
    @Test
    void charOutsideTheBasicPlaneIsEncodedWhole() throws IOException
    {
        // The two middle chars are a surrogate pair, which UTF-8 must encode as one four-byte
        // sequence.
        String text = "a\uD83D\uDE00b";

        byte[] bytes = new ReaderInputStream(new StringReader(text), "UTF-8").readAllBytes();

        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), bytes);
    }
}
