/*
 * Stores a black-and-white bitmap as rows of packed bits, most significant bit first, with each
 * row padded to whole bytes. Pixels are read and written by coordinate with bounds checks. An
 * extra read form returns a caller-chosen value outside the matrix. A matrix can be filled from a
 * byte array or from a per-pixel function.
 */
package de.dorrevia.mtext.pclbox.paint.fonts.bitmap;

import java.util.Arrays;

/**
 *
 * Matrix to represent a binary bitmap (black and white).
 *
 */
final class BitMatrix {

    public final int mWidth;
    public final int mHeight;
    public final byte[] mData;

    /**
     * Bytes per row, the width rounded up to whole bytes: width 10 gives 2, so bits 10 to 15 of
     * each row are padding.
     */
    private final int mLineStride;

    /**
     * Copies as many bytes as both arrays hold: shorter data leaves the remaining rows clear, and
     * longer data is cut off.
     */
    public BitMatrix(int width, int height, byte[] data) {
        this(width, height);
        System.arraycopy(data, 0, mData, 0, Math.min(data.length, mData.length));
    }

    public BitMatrix(int width, int height, BitFunction valueFunction) {
        this(width, height);
        load(valueFunction);
    }

    public BitMatrix(int width, int height) {
        mWidth = width;
        mHeight = height;
        mLineStride = (mWidth + 7) / 8;
        mData = new byte[mLineStride * mHeight];
    }

    private void load(BitFunction valueFunction) {
        for (int y = 0; y < mHeight; ++y) {
            for (int x = 0; x < mWidth; ++x) {
                set(x, y, valueFunction.get(x, y));
            }
        }
    }

    /**
     * Lets neighbour tests at the border read a fixed value instead of throwing.
     */
    public boolean get(int x, int y, boolean valueOutside) {
        if (isOutside(x, y)) {
            return valueOutside;
        }
        return get(x, y);
    }

    public boolean get(int x, int y) {
        checkCoordinates(x, y);
        // For pixel (9, 1) in a width-10 matrix: byte 1 * 2 + 9 / 8 = 3, bit 9 % 8 = 1, tested
        // with mask 0x40.
        int byteOffset = (y * mLineStride) + (x / 8);
        int bitIndex = x % 8;
        return (mData[byteOffset] & (128 >>> bitIndex)) != 0;
    }

    public void set(int x, int y, boolean value) {
        checkCoordinates(x, y);
        int byteOffset = (y * mLineStride) + (x / 8);
        int bitIndex = x % 8;
        // Clears the target bit, then ORs in the new value, leaving the other seven bits of the
        // byte untouched.
        int mask = ~(128 >>> bitIndex);
        int shiftedValue = (value ? 128 : 0) >>> bitIndex;
        mData[byteOffset] = (byte) ((mData[byteOffset] & mask) | shiftedValue);
    }

    private void checkCoordinates(int x, int y) {
        if (isOutside(x, y)) {
            throw new IndexOutOfBoundsException(String.format(
                    "Coordinates [%s, %s] outside the matrix. Matrix size: [%s, %s].",
                    x, y, mWidth, mHeight));
        }
    }

    private boolean isOutside(int x, int y) {
        return (x < 0 || y < 0 || x >= mWidth || y >= mHeight);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mWidth;
        result = prime * result + mHeight;
        result = prime * result + Arrays.hashCode(mData);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        BitMatrix other = (BitMatrix) obj;
        // Compares the whole byte array, padding bits included, so matrices with equal pixels but
        // different padding bits are not equal.
        return (mWidth == other.mWidth && mHeight == other.mHeight && Arrays.equals(mData, other.mData));
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("BitMatrix [\n");
        builder.append("    width=").append(mWidth).append(", height=").append(mHeight).append(",\n");
        for (int y = 0; y < mHeight; ++y) {
            builder.append("\n    |");
            for (int x = 0; x < mWidth; ++x) {
                // Set pixels print as 'x' and clear ones as '.', one row per line between bars.
                builder.append(get(x, y) ? 'x' : '.');
            }
            builder.append('|');
        }
        builder.append("\n]");
        return builder.toString();
    }

    @FunctionalInterface
    public interface BitFunction {

        boolean get(int x, int y);

    }

}
