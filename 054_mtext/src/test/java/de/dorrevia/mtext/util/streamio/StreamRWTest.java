/*
 * Checks that values written with StreamRW come back in the order they were written, and that
 * reading data of the other type or data cut short fails with StreamReadException.
 */
package de.dorrevia.mtext.util.streamio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class StreamRWTest
{
    @Test
    void valuesAreReadBackInTheOrderWritten() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A negative number checks that the sign survives. The string follows in the same stream,
        // so reading the int must consume exactly its own bytes.
        StreamRW.writeIntData(out, -42);
        // Letters outside ASCII check that the string encoding keeps them intact.
        StreamRW.writeStringData(out, "Grüße");

        ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
        assertEquals(-42, StreamRW.readIntData(in));
        assertEquals("Grüße", StreamRW.readStringData(in));
    }

    @Test
    void wrongTypeAndTruncatedDataAreReadErrors() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamRW.writeStringData(out, "text");
        byte[] data = out.toByteArray();

        assertThrows(StreamReadException.class, () -> StreamRW.readIntData(new ByteArrayInputStream(data)));
        // Cutting the last two bytes off a correctly written string must make the read fail
        // instead of returning a shorter text.
        byte[] truncated = Arrays.copyOf(data, data.length - 2);
        assertThrows(StreamReadException.class, () -> StreamRW.readStringData(new ByteArrayInputStream(truncated)));
    }
}
