package org.apache.xmlgraphics.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helps build a UUID based on arbitrary input.
 */
public class UUIDBuilder {

    /** Charset encoding for content converted to byte arrays. */
    private static final String CHARSET_ENCODING = "UTF-8";

    /** Logger. */
    private static final Log mLog = LogFactory.getLog(UUIDBuilder.class);

    /** Accumulated input, used for direct input or hashed. */
    private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();

    /**
     * Whether or not direct content has been added through append().
     */
    private boolean mIsInsertedContent;

    private StreamHashBufferedWriter mStreamHashWriter;

    /**
     * Adds a string representation of the given object to this builder, using its toString()
     * method. Null elements are ignored.
     *
     * @param object an object
     * @return this builder
     * @throws IOException if there is an issue
     */
    public UUIDBuilder append(final Object object) throws IOException {
        if (object != null) {
            try {
                final byte[] bytes = getBytes(object);
                mOutput.write(bytes);
                mIsInsertedContent = true;
            } catch (UnsupportedEncodingException usee) {
                logAndRethrowException(new IOException(usee));
            } catch (IOException ioe) {
                logAndRethrowException(ioe);
            }
        }
        return this;
    }

    /**
     * Converts and returns object's (e.g., a String, an Integer, a custom object, etc.) string
     * representation in bytes, using the charset encoding defined above.
     *
     * @param object an object
     * @return bytes
     * @throws UnsupportedEncodingException if there isn't support for given charset encoding
     */
    private static byte[] getBytes(final Object object) throws UnsupportedEncodingException {
        // A fixed UTF-8 encoding keeps the UUID the same across platforms with different default
        // charsets.
        return object.toString().getBytes(CHARSET_ENCODING);
    }

    /**
     * Appends hash based on given content.
     *
     * @param inputStream a stream
     * @return this builder
     * @exception IOException if an I/O error occurs
     */
    public UUIDBuilder appendHash(final InputStream inputStream) throws IOException {
        if (inputStream != null) {
            if (inputStream.markSupported()) {
                // Marks with the largest limit so the reset after reading can rewind however many
                // bytes the stream holds.
                inputStream.mark(Integer.MAX_VALUE);
            } else {
                mLog.warn("InputStream#mark is not supported on given stream.");
            }

            try {
                final OutputStream hashOS = getStreamHashWriter();
                try {
                    // Reads in 16384-byte chunks; only the first len bytes of each read are passed
                    // on.
                    final byte[] buffer = new byte[0x4000];
                    int len;
                    while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                        hashOS.write(buffer, 0, len);
                    }
                } finally {
                    hashOS.flush();
                    if (inputStream.markSupported()) {
                        inputStream.reset();
                    }
                }
            } catch (IOException ioe) {
                logAndRethrowException(ioe);
            }
        }

        return this;
    }

    /**
     * Appends hash based on given bytes.
     *
     * @param bytes bytes to hash
     * @return this builder
     * @throws IOException if an I/O error occurs
     */
    public UUIDBuilder appendHash(final byte[] bytes) throws IOException {
        // Null or empty arrays are skipped and do not create the writer.
        if (bytes != null && bytes.length > 0) {
            try {
                final OutputStream hashOS = getStreamHashWriter();
                hashOS.write(bytes);
                hashOS.flush();
            } catch (IOException ioe) {
                logAndRethrowException(ioe);
            }
        }

        return this;
    }

    /**
     * Logs given exception and rethrows it
     *
     * @param ioexception exception
     * @throws IOException always
     */
    private static void logAndRethrowException(final IOException ioexception) throws IOException {
        // Logs only the message and rethrows the same instance, so callers keep the original cause
        // and stack.
        mLog.error(ioexception.getMessage());
        throw ioexception;
    }

    /**
     * Returns *the* sole buffered writer for this builder that will produce hash
     * based on written content.
     *
     * @return a buffered writer
     * @throws IOException if there is an issue
     */
    public StreamHashBufferedWriter getStreamHashWriter() throws IOException {
        if (mStreamHashWriter == null) {
            try {
                // Created on first use and given mOutput, so both append paths share one buffer.
                mStreamHashWriter = new StreamHashBufferedWriter(mOutput);
            } catch (NoSuchAlgorithmException nsae) {
                logAndRethrowException(new IOException(nsae));
            }
        }

        return mStreamHashWriter;
    }

    /**
     * Returns UUID representing the input.
     *
     *<p>Important: This method must only be called once all/any content have been added.
     *
     * @return {@link java.util.UUID} presentation of UUID as hex string (no braces, etc.),
     *     or <code>null</code> if no content has been added
     */
    public String getUuidString() {
        // Returns null rather than the UUID of zero bytes.
        if (!hasAnyContent()) {
            return null;
        }

        // Uses every byte gathered so far, in call order, so the same inputs in a different order
        // give a different UUID. The buffer is never cleared, so a later call also covers earlier
        // content.
        return getUUIDFromBytes(mOutput.toByteArray());
    }

    /**
     * Gets UUID as string for given input bytes.
     *
     * @param uuidBytes UUID bytes
     * @return UUID string
     */
    private static String getUUIDFromBytes(final byte[] uuidBytes) {
        // Same bytes always give the same name-based UUID, with no randomness.
        return UUID.nameUUIDFromBytes(uuidBytes).toString();
    }

    /**
     * Builds and returns UUID string based on the given content without need to manually instantiate
     * and use a {@link UUIDBuilder} object.
     *
     * @param object an object
     * @return UUID string or null if object is null
     * @throws IOException if an exception occurs
     */
    public static String getUUIDFrom(final Object object) throws IOException {
        String uuid = null;

        if (object != null) {
            try {
                // Same conversion as append, so this equals a fresh builder given one append of
                // the object.
                uuid = getUUIDFromBytes(getBytes(object));
            } catch (UnsupportedEncodingException usee) {
                logAndRethrowException(new IOException(usee));
            }
        }

        return uuid;
    }

    private boolean hasAnyContent() {
        // Creating the writer is not enough; its own hasContent decides whether hashed input
        // counts.
        return mIsInsertedContent || (mStreamHashWriter != null && mStreamHashWriter.hasContent());
    }

}
