/*
 * Computes a SHA-1 digest of an object's Java serialization form and returns it as raw bytes or as
 * a lowercase hex string. Each thread keeps its own digest, fed by an ObjectOutputStream through a
 * small OutputStream adapter, so serialized bytes go straight into the digest without being
 * buffered as a whole. Both the digest and the stream are reset before every hash, so earlier
 * objects from the same thread leave no trace.
 */
package de.dorrevia.mtext.cache;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This is an internal class that supports cache handling.
 *
 * It calculates the SHA-1 hash of the serialized form of an object.
 */
class SHA1Util {
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    @SuppressWarnings("PMD.AvoidDuplicateLiterals")
    private static final String HASH_ALGORITHM = "SHA-1";

    /**
     * One digest and stream per thread, because both keep state between calls and sharing them
     * would need locking.
     */
    private static final ThreadLocal<SHA1ThreadLocalData> mThreadLocal =
            new ThreadLocal<SHA1ThreadLocalData>() {
                @Override
                protected SHA1ThreadLocalData initialValue() {
                    return new SHA1ThreadLocalData();
                }
            };

    private SHA1Util() {
        // Only static methods in this class
    }

    public static String calculateHashString(Serializable object) {
        final byte[] hash = calculateHash(object);
        return byteArrayToHexString(hash);
    }

    public static byte[] calculateHash(Serializable object) {
        try {
            final SHA1ThreadLocalData threadLocalData = mThreadLocal.get();
            // Resetting the stream clears its table of objects already written, so a repeated
            // object is serialized in full again rather than as a back-reference.
            threadLocalData.reset();
            threadLocalData.mObjectOutputStream.writeObject(object);
            // digest() yields 20 bytes and also resets the digest for the next call.
            return threadLocalData.mMessageDigest.digest();
        } catch (IOException e) {
            throw new IllegalStateException("This should never happen.");
        }
    }

    private static String byteArrayToHexString(byte[] b) {
        // Each byte becomes two hex characters, so the array is twice the input length.
        final char[] chars = new char[b.length << 1];
        for (int i = 0; i < b.length; i++) {
            // For byte 0xA7 (-89), (b>>4)&0xf is 10, giving 'a', and b&0xf is 7, giving '7'; the
            // mask drops sign extension of negative bytes.
            chars[i << 1] = HEX_DIGITS[(b[i]>>4) & 0xf];
            chars[(i << 1) + 1] = HEX_DIGITS[b[i] & 0xf];
        }
        return new String(chars);
    }

    private static class SHA1ThreadLocalData {
        public final MessageDigest mMessageDigest;
        public final HashOutputStream mHashOutputStream;
        public final ObjectOutputStream mObjectOutputStream;

        @SuppressFBWarnings("SECSHA1")
        public SHA1ThreadLocalData() {
            try {
                this.mMessageDigest = MessageDigest.getInstance(HASH_ALGORITHM);
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(
                        String.format("Hashing algorithm %s not found.", HASH_ALGORITHM));
            }
            this.mHashOutputStream = new HashOutputStream(mMessageDigest);

            try {
                this.mObjectOutputStream = new ObjectOutputStream(mHashOutputStream);
                mObjectOutputStream.reset();
            } catch (IOException e) {
                throw new IllegalStateException("This should never happen.");
            }
        }

        public void reset() throws IOException {
            this.mMessageDigest.reset();
            this.mObjectOutputStream.reset();
        }
    }

    /**
     * Adapter that forwards every written byte into the digest and stores nothing.
     */
    private static class HashOutputStream extends OutputStream {
        private final MessageDigest mMessageDigest;

        public HashOutputStream(MessageDigest messageDigest) {
            this.mMessageDigest = messageDigest;
        }

        @Override
        public void write(int b) throws IOException {
            mMessageDigest.update((byte) b);
        }

        @Override
        public void write(byte[] buffer, int offset, int length)
                throws IOException {
            mMessageDigest.update(buffer, offset, length);
        }
    }
}
