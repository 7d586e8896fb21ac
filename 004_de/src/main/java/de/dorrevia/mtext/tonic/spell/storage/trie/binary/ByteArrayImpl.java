/*
 * Stores integers in a plain byte[] with the most significant byte at the lowest index, so a
 * setter and the matching getter at the same index round-trip. Signed getters sign-extend from the
 * first byte; unsigned getters mask to the width.
 */
package de.dorrevia.mtext.tonic.spell.storage.trie.binary;

/**
 * Implementation of ByteArray that encapsulates byte[].
 */
public class ByteArrayImpl implements ByteArray {

    private final byte[] mBytes;

    public ByteArrayImpl(int size) {
        this.mBytes = new byte[size];
    }

    public ByteArrayImpl(byte[] array) {
        // Keeps the passed array itself, so writes through either reference are seen by both.
        mBytes = array;
    }

    @Override
    public int getSize() {
        return mBytes.length;
    }

    @Override
    public void setByte(int index, int val) {
        mBytes[index] = (byte) val;
    }

    @Override
    public void setShort(int index, int val) {
        // Bits above the stored width are dropped; e.g. 0x1234 becomes 0x12 then 0x34.
        mBytes[index] = (byte) (val >> 8);
        mBytes[index + 1] = (byte) val;
    }

    @Override
    public void set3Byte(int index, int val) {
        mBytes[index] = (byte) (val >> 16);
        mBytes[index + 1] = (byte) (val >> 8);
        mBytes[index + 2] = (byte) val;
    }

    @Override
    public void setInt(int index, int val) {
        mBytes[index] = (byte) (val >> 24);
        mBytes[index + 1] = (byte) (val >> 16);
        mBytes[index + 2] = (byte) (val >> 8);
        mBytes[index + 3] = (byte) val;
    }

    @Override
    public int getByte(int index) {
        return mBytes[index];
    }

    @Override
    public int getByteUnsigned(int index) {
        return getByte(index) & 0xFF;
    }

    @Override
    public int getShort(int index) {
        // The first byte is left unmasked so its sign extends; e.g. bytes 0xFF, 0x80 give -128,
        // while getShortUnsigned masks that to 0xFF80 = 65408.
        return (mBytes[index] << 8) | (mBytes[index + 1] & 0xFF);
    }

    @Override
    public int getShortUnsigned(int index) {
        return getShort(index) & 0xFFFF;
    }

    @Override
    public int get3Byte(int index) {
        return (mBytes[index] << 16) | ((mBytes[index + 1] & 0xFF) << 8) | (mBytes[index + 2] & 0xFF);
    }

    @Override
    public int get3ByteUnsigned(int index) {
        return get3Byte(index) & 0xFFFFFF;
    }

    @Override
    public int getInt(int index) {
        return (mBytes[index] << 24) | ((mBytes[index + 1] & 0xFF) << 16) | ((mBytes[index + 2] & 0xFF) << 8) | (mBytes[index + 3] & 0xFF);
    }
}
