/*
 * Checks that the converter which CompatibilityConverters returns for the given key passes an
 * IOException raised partway through its input on to the caller.
 */
package de.dorrevia.mtext.workbench.common.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * Converting an old model search tree file while it is imported from a package.
 */
class CompatibilityConvertersTest {

    @Test
    void aReadErrorPartwayThroughFailsTheConversion() {
        InputStream failing = new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("read error");
            }
        };
        // The first stream supplies one line and then ends. The second throws on its first read,
        // so the error comes only after some input has already been consumed.
        InputStream input = new SequenceInputStream(
            new ByteArrayInputStream("<model name=\"\"/>\n".getBytes(StandardCharsets.UTF_8)), failing);

        assertThrows(IOException.class,
            () -> new CompatibilityConverters().getConverter("#MBRW$A").convertFileContents(input));
    }
}
