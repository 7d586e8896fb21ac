/*
 * Presents a list of byte arrays as one continuous byte sequence addressed by long offsets, with
 * bit-level access on top. addChunk records each chunk's start and end offsets in two parallel
 * lists, so chunk i covers [start, end). Every byte access maps its offset to a chunk through
 * getChunkIndex, which moves a cursor from the previously used chunk, and the bit and multi-byte
 * methods are built from single getByte and setByte calls. equals and hashCode both work chunk by
 * chunk in order.
 */
package de.dorrevia.mtext.afpbox.internal.common;

import de.dorrevia.mtext.afpbox.internal.io.SegmentedInputStream;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A byte array stored as a list of chunks, addressed by a continuous offset.
 */
public final class ChunkedByteArray
{
    private final ArrayList<byte[]> mChunks;
    private final ArrayList<Long> mChunkStarts, mChunkEnds;
    private long mLength;
    /**
     * Lookup cursor; getByte updates it too, so even reads change this object's state.
     */
    private int mLastUsedChunkIndex = 0;

    public ChunkedByteArray()
    {
        mChunks = new ArrayList<>();
        mChunkStarts = new ArrayList<>();
        mChunkEnds = new ArrayList<>();
        mLength = 0;
    }

    public void addChunk(byte[] chunk)
    {
        mChunks.add(chunk);
        mChunkStarts.add(mLength);
        mLength += chunk.length;
        mChunkEnds.add(mLength);
    }

    public long getBits(long startBitOffset, int numBits)
    {
        long result = 0;
        long offset = startBitOffset / 8;
        int bit = (int) (startBitOffset - offset * 8);
        int numBitsToGo = numBits;
        while (numBitsToGo > 0)
        {
            int numBitsFromThisByte = Math.min(8 - bit, numBitsToGo);
            // Example: startBitOffset 5 and numBits 6 over bytes 0xB6, 0xE0 take bits 110 from the
            // first byte ((0xB6<<5) masked = 0xC0, >>>5 = 6) and 111 from the second, giving
            // (6<<3)|7 = 55.
            int thisBytePart = (getByte(offset) << bit) & 0xff; // make space for bits to take
            thisBytePart = thisBytePart >>> (8 - numBitsFromThisByte); // bits from 0 left-aligned to 0 right-aligned
            result = (result << numBitsFromThisByte) | thisBytePart; // shift-in bits to take

            offset += 1;
            numBitsToGo -= numBitsFromThisByte;
            bit = 0;
        }
        return result;
    }

    public void setBits(long startBitOffset, int numBits, long value)
    {
        long offset = startBitOffset / 8;
        int bit = (int) (startBitOffset - offset * 8);
        int numBitsToGo = numBits;
        while (numBitsToGo > 0)
        {
            int numBitsIntoThisByte = Math.min(8 - bit, numBitsToGo);
            int valueShift = numBitsToGo - numBitsIntoThisByte;
            int valueMask = 0xff >> (8 - numBitsIntoThisByte);
            // Clears the target bits in the current byte, e.g. 3 bits at bit 2: (0xff |
            // 0xfffff800) >> 5 = 0xffffffc7, low byte 11000111; thisByteOr then puts the top
            // remaining value bits into that gap.
            int thisByteMask = (0xff | (0xffffff00 << numBitsIntoThisByte)) >> (numBitsIntoThisByte + bit);
            int thisByteOr = ((int) (value >> valueShift) & valueMask) << (8 - numBitsIntoThisByte - bit);
            setByte(offset, (getByte(offset) & thisByteMask) | thisByteOr);

            offset += 1;
            numBitsToGo -= numBitsIntoThisByte;
            bit = 0;
        }
    }

    public int getByte(long offset)
    {
        int chunkIndex = getChunkIndex(offset);
        return mChunks.get(chunkIndex)[(int) (offset - mChunkStarts.get(chunkIndex))] & 0xFF;
    }

    public void setByte(long offset, int value)
    {
        int chunkIndex = getChunkIndex(offset);
        mChunks.get(chunkIndex)[(int) (offset - mChunkStarts.get(chunkIndex))] = (byte) value;
    }

    public byte[] getBytes(long offset, int length)
    {
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++)
        {
            ByteArrayUtil.setByte(result, i, getByte(offset + i));
        }
        return result;
    }

    public void setBytes(long offset, byte[] bytes)
    {
        for (int i = 0; i < bytes.length; i++)
        {
            setByte(offset + i, ByteArrayUtil.getByte(bytes, i));
        }
    }

    // searches from the last used chunk, which is cheap for sequential access
    private int getChunkIndex(long offset)
    {
        int chunkIndex = mLastUsedChunkIndex;

        // The offset must lie in [0, length()); otherwise the walk leaves the list and
        // ArrayList.get throws IndexOutOfBoundsException. Zero-length chunks are skipped because
        // their start equals their end.
        while (offset < mChunkStarts.get(chunkIndex))
        {
            chunkIndex--;
        }
        while (offset >= mChunkEnds.get(chunkIndex))
        {
            chunkIndex++;
        }
        mLastUsedChunkIndex = chunkIndex;

        return chunkIndex;
    }

    public long length()
    {
        return mLength;
    }

    public ArrayList<byte[]> getChunks()
    {
        // Returns the internal list; adding to it directly would bypass the offset lists that
        // addChunk keeps.
        return mChunks;
    }

    public InputStream asInputStream()
    {
        return new SegmentedInputStream(new SegmentedInputStream.ByteArraySegmentIterator(mChunks));
    }

    @Override
    public int hashCode()
    {
        int hashCode = 0;
        for (byte[] chunk: mChunks)
        {
            hashCode = (hashCode * 31) + Arrays.hashCode(chunk);
        }
        return hashCode;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }

        ChunkedByteArray other = (ChunkedByteArray) obj;
        // Chunk boundaries count: {1,2}+{3} and {1}+{2,3} hold the same bytes but are not equal.
        if (mChunks.size() != other.mChunks.size())
        {
            return false;
        }
        for (int i = 0; i < mChunks.size(); i++)
        {
            if (!Arrays.equals(mChunks.get(i), other.mChunks.get(i)))
            {
                return false;
            }
        }

        return true;
    }
}
