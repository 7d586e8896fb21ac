/*
 * Declares a fixed-size byte buffer that reads and writes signed or unsigned 1-, 2-, 3- and 4-byte
 * integers at a given byte index.
 */
package de.dorrevia.mtext.tonic.spell.storage.trie.binary;

/**
 * One-dimensional byte array with integers support.
 */
public interface ByteArray {
    int getSize();

    void setByte(int index, int val);

    void setShort(int index, int val);

    void set3Byte(int index, int val);

    void setInt(int index, int val);

    int getByte(int index);

    int getByteUnsigned(int index);

    int getShort(int index);

    int getShortUnsigned(int index);

    int get3Byte(int index);

    int get3ByteUnsigned(int index);

    int getInt(int index);
}
