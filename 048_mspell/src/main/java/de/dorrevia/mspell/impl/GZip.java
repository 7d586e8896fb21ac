/*
 * Compresses and decompresses whole in-memory byte arrays with the standard gzip streams.
 */
package de.dorrevia.mspell.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses and decompresses whole byte arrays in the gzip format.
 */
final class GZip {

    private GZip() {
    }

    static byte[] gzip(final byte[] data) throws IOException {
        // Half the input plus 32 bytes is only a starting capacity; the buffer grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 32);
        // Closing the gzip stream writes its trailer, so toByteArray has to come after the try
        // block.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }

    static byte[] gunzip(final byte[] data) throws IOException {
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return gzip.readAllBytes();
        }
    }
}
