/*
 * Turns a Serializable object into text and back using Java serialization, optional GZIP and
 * Base64. The text form is a one-character marker followed by the Base64 of the bytes: 'c' for
 * gzipped bytes, 'u' for raw ones. serializeObject picks whichever form is shorter, and
 * deserializeObject reads the marker to decide whether to gunzip before reading the object. An
 * optional ObjectInputFilter pattern limits which classes may be read back.
 */
package de.dorrevia.moms.json;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Simple class for serializing java objects to string (or the reverse direction).<br>
 * This is only a wrapper for the default java serialization using the GZIP compression and Base64 text encoding.
 */
public final class Serializer {
    private Serializer() {}

    public static <T extends Serializable> T deserializeObject(final String dataString, final String filter)
            throws IOException, ClassNotFoundException {
        if (dataString == null) {
            return null;
        }

        // Empty input and any first character other than the two markers are rejected before
        // decoding; a malformed Base64 body after the marker instead fails in decode with
        // IllegalArgumentException.
        if (dataString.isEmpty() || (dataString.charAt(0) != 'c' && dataString.charAt(0) != 'u')) {
            throw new IOException("Unexpected data received.");
        }
        boolean isCompressed = dataString.charAt(0) == 'c';

        Base64.Decoder decoder = Base64.getDecoder();

        // The cast is unchecked because of erasure, so a wrong type shows up as ClassCastException
        // where the caller assigns the result, not here.
        @SuppressWarnings("unchecked")
        T result = (T) deserializeObject(decoder.decode(dataString.substring(1)), filter, isCompressed);
        return result;
    }

    public static String serializeObject(final Serializable obj) throws IOException {
        if (obj == null) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream(32768);
        try (ObjectOutputStream out = new ObjectOutputStream(baos)) {
            out.writeObject(obj);
        }
        byte[] uncompressed = baos.toByteArray();
        // Both forms are built so the smaller one can be chosen below.
        byte[] compressed = gzip(uncompressed);

        Base64.Encoder encoder = Base64.getEncoder();
        StringBuilder result = new StringBuilder();
        // Prefix 'c' marks compressed data, 'u' uncompressed data
        if (compressed.length < uncompressed.length) {
            // Compression is kept only when strictly smaller. For a small object the fixed gzip
            // header and trailer can make the compressed form longer, so it is stored with 'u'.
            uncompressed = null;
            result.append('c');
            result.append(encoder.encodeToString(compressed));
        } else {
            compressed = null;
            result.append('u');
            result.append(encoder.encodeToString(uncompressed));
        }
        return result.toString();
    }

    // An object input filter is applied when one is given
    @SuppressFBWarnings("SECOBDES")
    private static Serializable deserializeObject(final byte[] data, final String filter, final boolean isCompressed)
            throws IOException, ClassNotFoundException {
        if (data == null) {
            return null;
        }

        byte[] buffer = isCompressed ? gunzip(data) : data;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buffer))) {
            // The filter has to be set before readObject, because the stream refuses a new filter
            // once reading has begun. With a null filter, only a process-wide filter, if any,
            // applies.
            if (filter != null) {
                in.setObjectInputFilter(ObjectInputFilter.Config.createFilter(filter));
            }
            return (Serializable) in.readObject();
        }
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);

        try (OutputStream out = new GZIPOutputStream(baos)) {
            out.write(data);
        }

        return baos.toByteArray();
    }

    /**
     * Fails with an IOException (a ZipException) when data is not in GZIP format.
     */
    public static byte[] gunzip(final byte[] data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);

        try (InputStream gzIn = new GZIPInputStream(new ByteArrayInputStream(data))) {
            copy(gzIn, baos);
        }

        return baos.toByteArray();
    }

    private static void copy(final InputStream in, final OutputStream out) throws IOException {
        int bytesRead;
        byte[] buffer = new byte[4096];
        // read returns -1 only at end of stream, so the loop copies until the gzip stream is fully
        // inflated.
        while ((bytesRead = in.read(buffer)) >= 0) {
            out.write(buffer, 0, bytesRead);
        }
    }
}
