package de.dorrevia.util.crypto.blowfish;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish in ECB mode on 8-byte blocks. Data whose length is no multiple of 8 is filled up with
 * zero bytes before it is encrypted. The cipher itself is the one of the Java runtime.
 */
public class Blowfish {
    private static final int BLOCK_SIZE = 8;

    private final SecretKeySpec mKey;

    public Blowfish(byte[] key) {
        mKey = new SecretKeySpec(key, "Blowfish");
    }

    /**
     * The key is taken as its UTF-8 bytes.
     */
    public Blowfish(String key) {
        this(key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the encrypted data, its length rounded up to a multiple of 8
     */
    public byte[] encrypt(byte[] data) {
        int length = (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE * BLOCK_SIZE;
        byte[] padded = new byte[length];
        System.arraycopy(data, 0, padded, 0, data.length);
        return run(Cipher.ENCRYPT_MODE, padded);
    }

    /**
     * @return the decrypted data, including the zero bytes that filled up the last block
     * @throws IllegalArgumentException if the length of the data is no multiple of 8
     */
    public byte[] decrypt(byte[] data) {
        if (data.length % BLOCK_SIZE != 0) {
            throw new IllegalArgumentException("Encrypted data length " + data.length + " is no multiple of " + BLOCK_SIZE);
        }
        return run(Cipher.DECRYPT_MODE, data);
    }

    private byte[] run(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
            cipher.init(mode, mKey);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Blowfish cipher failed: " + e.getMessage(), e);
        }
    }
}
