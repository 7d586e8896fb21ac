/*
 * A SampleModel for 1-bit-per-band byte rasters. Each band lives in its own bank of packed bits,
 * with the leftmost pixel in the most significant bit and rows padded to whole bytes. Bands map to
 * banks through an index array: the public constructor maps band i to bank i, and subset models
 * keep pointing at the original banks. Single-sample access finds the byte from the row stride and
 * x/8, and the bit from 7 - x%8. Data-element access packs one bit per band into a single byte,
 * with band 0 in the lowest bit.
 */
package de.dorrevia.mtext.pclbox.paint.raster;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.RasterFormatException;
import java.awt.image.SampleModel;
import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Implements access to a sample model which stores the map flags using the bank-feature of Java bitmaps.<br>
 * We make use of the fact that the PCL definition uses a plane-by-plane encoding.<br>
 * Drawback of this implementation is that a lot of modulo, division and shift operations are
 * necessary when methods are used for accessing specific pixels.<br>
 * Please note that we assume a fixed number of planes for a sample model.
 */
public class PCLPlaneSampleModel extends SampleModel
{
    // Number of bytes per scanline
    private final int mScanlineStride;

    // The bank indices
    private final int[] mBankIndices;

    // The number of banks
    private final int mNumBanks;


    public PCLPlaneSampleModel(int w, int h, int numBands)
    {
        this(w, h, IntStream.range(0, numBands).toArray());
    }


    private PCLPlaneSampleModel(int w, int h, int[] bankIndices)
    {
        super(DataBuffer.TYPE_BYTE, w, h, bankIndices.length);

        // Rounds the width up to whole bytes, so w=10 gives (10+7)/8 = 2 bytes per row.
        mScanlineStride = (w + 7) / 8;
        mBankIndices = bankIndices.clone();
        // The bank count is the highest index plus one, so a subset {2} still gets a buffer with
        // three banks. An empty index array has no maximum, and getAsInt then throws.
        mNumBanks = IntStream.of(bankIndices).max().getAsInt() + 1;
    }


    @Override
    public SampleModel createCompatibleSampleModel(int w, int h)
    {
        return new PCLPlaneSampleModel(w, h, mBankIndices);
    }


    @Override
    public DataBuffer createDataBuffer()
    {
        // Every bank holds stride times height bytes.
        return new DataBufferByte(mScanlineStride * height, mNumBanks);
    }


    @Override
    public int getNumDataElements()
    {
        // One byte element carries the bits of all bands for a pixel, as built by getDataElements.
        return 1;
    }


    @Override
    public int[] getSampleSize()
    {
        return IntStream.generate(() -> 1).limit(numBands).toArray();
    }


    @Override
    public int getSampleSize(int band)
    {
        return 1;
    }


    @Override
    public SampleModel createSubsetSampleModel(int[] bands)
    {
        if (bands.length > mBankIndices.length)
            throw new RasterFormatException("Number of selected bands is bigger than actual number of bands.");

        // Each selected band resolves to the bank it already used, so the subset shares the same
        // buffer banks. A band number outside the current range throws inside the lambda.
        int[] newBankIndices = IntStream.of(bands).map(b -> mBankIndices[b]).toArray();
        return new PCLPlaneSampleModel(width, height, newBankIndices);
    }


    @Override
    public int getSample(int x, int y, int b, DataBuffer data)
    {
        if ((x < 0) || (y < 0) || (x >= width) || (y >= height) || (b >= numBands) || (b < 0))
            throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");

        // Example with stride 2, x=10, y=2: index is 4+1 = 5 and shift is 7-2 = 5.
        int index = (y * mScanlineStride) + (x / 8);
        int shift = 7 - (x % 8);

        return (data.getElem(mBankIndices[b], index) >>> shift) & 1;
    }


    @Override
    public void setSample(int x, int y, int b, int s, DataBuffer data)
    {
        if ((x < 0) || (y < 0) || (x >= width) || (y >= height) || (b >= numBands) || (b < 0))
            throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");

        int index = (y * mScanlineStride) + (x / 8);
        int shift = 7 - (x % 8);
        int element = data.getElem(mBankIndices[b], index);
        // Clears the target bit before ORing in only the low bit of s, leaving the other seven
        // pixels in the byte intact.
        element &= ~(1 << shift);
        element |= (s & 1) << shift;

        data.setElem(mBankIndices[b], index, element);
    }


    @Override
    public Object getDataElements(int x, int y, Object obj, DataBuffer data)
    {
        if ((x < 0) || (y < 0) || (x >= width) || (y >= height))
            throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");

        int index = (y * mScanlineStride) + (x / 8);
        int shift = 7 - (x % 8);

        int p = 0;
        // Walks from the highest band down so that band 0 ends in bit 0. With bits b0=1, b1=0,
        // b2=1, p becomes binary 101 = 5.
        for (int b = numBands - 1; b >= 0; b--)
        {
            int element = data.getElem(mBankIndices[b], index);
            p <<= 1;
            p |= (element >>> shift) & 1;
        }

        // A non-null obj must be a byte array of length at least one, or the cast or store throws.
        byte [] pixel = (obj != null) ? (byte[])obj : new byte[1];
        pixel[0] = (byte)p;

        return pixel;
    }


    @Override
    public void setDataElements(int x, int y, Object obj, DataBuffer data)
    {
        if ((x < 0) || (y < 0) || (x >= width) || (y >= height))
            throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");

        int index = (y * mScanlineStride) + (x / 8);
        int shift = 7 - (x % 8);

        byte pixel = ((byte[]) obj)[0];
        // Band b takes bit b of the pixel byte, since the byte shifts right once per band.
        for (int b = 0; b < numBands; b++)
        {
            int element = data.getElem(mBankIndices[b], index);
            element &= ~(1 << shift);
            element |= (pixel & 1) << shift;

            data.setElem(mBankIndices[b], index, element);
            pixel >>>= 1;
        }
    }


    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;

        if ((obj == null) || (getClass() != obj.getClass())) return false;
        PCLPlaneSampleModel other = (PCLPlaneSampleModel) obj;

        // Bank indices also fix numBands and the bank count, so comparing them with the size
        // covers every field; hashCode uses the same three values.
        return ((width == other.width) && (height == other.height) &&
            Arrays.equals(mBankIndices, other.mBankIndices));
    }


    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + width;
        result = prime * result + height;
        result = prime * result + Arrays.hashCode(mBankIndices);
        return result;
    }
}
