package de.dorrevia.mtext.afpbox.internal.common;

/**
 * It is common in AFP to apply BIT(8) as the datatype for large arrays with limited values (e.g. image data arrays).
 * This class contains some methods to support decoding and encoding of these arrays.
 */
public class BitArrayUtil
{
    private BitArrayUtil()
    {
        // static accessor
    }

    /**
     * Unpacks an input byte array such that each bit becomes a byte of value 0 or 1. Input bytes are iterated in
     * increasing index order, bits in descending order.
     */
    public static byte[] unpack(byte[] bits)
    {
        // Eight output bytes per input byte, e.g. {0xA0} unpacks to {1,0,1,0,0,0,0,0}.
        byte[] result = new byte[bits.length * 8];
        for(int offset = 0; offset < result.length; ++offset)
        {
            int wholeByteOffset = offset >>> 3;
            int shift = 7 - (offset & 7);
            result[offset] |= (bits[wholeByteOffset] >> shift) & 1;
        }

        return result;
    }

    /**
     * Packs the least significant bit of each input byte into a bit array. Input bytes are iterated in increasing
     * index order, and their bits are written starting with the most significant bit of each output byte.
     */
    public static byte[] pack(byte[] bytes)
    {
        // Rounds up so a partial last byte is kept with its unused low bits 0, e.g. {1,1,1} packs
        // to {0xE0}.
        byte[] result = new byte[(bytes.length + 7) / 8];
        for(int offset = 0; offset < bytes.length; ++offset)
        {
            int wholeByteOffset = offset >>> 3;
            int shift = 7 - (offset & 7);
            // Only bit 0 of each input counts, so an input value of 2 packs as 0.
            result[wholeByteOffset] |= ((bytes[offset] & 1) << shift);
        }

        return result;
    }

    /**
     * Decodes a bit sequence from a packed bit array.
     *
     * @param bytes
     *            The packed byte array the bits are decoded from.
     * @param startBitOffset
     *            The bit offset within the packed byte array (not to be confused with an offset to the array elements!).
     * @param numBits
     *            The number of bits to decode, max. 64.
     * @return
     *            The decoded bit series, such that first bit at the startBitOffset becomes the most significant bit of the
     *            result, the last bit of the sequence becomes the least significant bit of the result.
     */
    public static long getBits(byte[] bytes, long startBitOffset, int numBits)
    {
        long result = 0;
        long offset = startBitOffset / 8;
        // Byte index plus bit position counted from the most significant bit, e.g. bit offset 11
        // is byte 1, bit 3.
        int bit = (int) (startBitOffset - offset * 8);
        int numBitsToGo = numBits;
        while (numBitsToGo > 0)
        {
            // A run may span bytes, e.g. 12 bits from bit offset 4 take 4 bits from the first
            // byte, then 8 from the next.
            int numBitsFromThisByte = Math.min(8 - bit, numBitsToGo);
            int thisBytePart = (ByteArrayUtil.getByte(bytes, (int) offset) << bit) & 0xff; // make space for bits to take
            thisBytePart = thisBytePart >>> (8 - numBitsFromThisByte); // bits from 0 left-aligned to 0 right-aligned
            result = (result << numBitsFromThisByte) | thisBytePart; // shift-in bits to take

            offset += 1;
            numBitsToGo -= numBitsFromThisByte;
            bit = 0;
        }
        return result;
    }

    /**
     * Encodes a bit sequence to a packed bit array.
     *
     * @param bytes
     *            The packed byte array the lowest-valued numBits are written to.
     * @param startBitOffset
     *            The bit offset within the packed byte array (not to be confused with an offset to the array elements!).
     * @param numBits
     *            The number of bits to write, max. 64.
     * @param value
     *            The bit series to write, such that the most significant bit is written to the first bit of the
     *            sequence, the least significant bit to the last bit of the sequence.
     */
    public static void setBits(byte[] bytes, long startBitOffset, int numBits, long value)
    {
        long offset = startBitOffset / 8;
        int bit = (int) (startBitOffset - offset * 8);
        int numBitsToGo = numBits;
        while (numBitsToGo > 0)
        {
            int numBitsIntoThisByte = Math.min(8 - bit, numBitsToGo);
            int valueShift = numBitsToGo - numBitsIntoThisByte;
            int valueMask = 0xff >> (8 - numBitsIntoThisByte);
            // Keeps every bit outside the target range: the 0xff keeps bits to the right, and the
            // arithmetic shift of the high ones keeps bits to the left, e.g. bit 2 with 3 bits
            // gives low byte 0xC7 (11000111).
            int thisByteMask = (0xff | (0xffffff00 << numBitsIntoThisByte)) >> (numBitsIntoThisByte + bit);
            // The next value bits, moved to start after the first 'bit' positions of this byte.
            int thisByteOr = ((int) (value >> valueShift) & valueMask) << (8 - numBitsIntoThisByte - bit);
            // Bits outside the target range keep their old values.
            ByteArrayUtil.setByte(bytes, (int) offset, (ByteArrayUtil.getByte(bytes, (int) offset) & thisByteMask) | thisByteOr);

            offset += 1;
            numBitsToGo -= numBitsIntoThisByte;
            bit = 0;
        }
    }
}
