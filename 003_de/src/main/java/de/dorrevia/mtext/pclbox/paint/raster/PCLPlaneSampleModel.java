/*
 * Stores each pixel's palette index split across bit planes. Band b lives in its own
 * DataBufferByte bank, holding one bit per pixel and eight pixels per byte, with the leftmost
 * pixel in the most significant bit and each row padded to whole bytes. Sample access reads or
 * writes one bit in one bank. Data-element access gathers or scatters all bands as a single byte,
 * with band 0 as its least significant bit. Bands reach banks through mBankIndices, which lets a
 * subset model address the same buffer.
 */
package de.dorrevia.mtext.pclbox.paint.raster;

import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.RasterFormatException;
import java.awt.image.SampleModel;
import java.util.Arrays;
import java.util.stream.IntStream;

public class PCLPlaneSampleModel extends SampleModel
{
   /**
    * Bytes per row in each plane; a width of 10 gives (10 + 7) / 8 = 2.
    */
   private final int mScanlineStride;
   private final int[] mBankIndices;
   /**
    * Largest referenced bank plus one, so a subset model still allocates room for the banks it
    * points at.
    */
   private final int mNumBanks;

   public PCLPlaneSampleModel(int width, int height, int planes)
   {
      // Band i initially uses bank i.
      this(width, height, IntStream.range(0, planes).toArray());
   }

   private PCLPlaneSampleModel(int width, int height, int[] bankIndices)
   {
      super(DataBuffer.TYPE_BYTE, width, height, bankIndices.length);
      mScanlineStride = (width + 7) / 8;
      mBankIndices = bankIndices.clone();
      // An empty index array, that is zero planes, makes getAsInt throw.
      mNumBanks = IntStream.of(bankIndices).max().getAsInt() + 1;
   }

   @Override
   public SampleModel createCompatibleSampleModel(int width, int height)
   {
      return new PCLPlaneSampleModel(width, height, mBankIndices);
   }

   @Override
   public DataBuffer createDataBuffer()
   {
      return new DataBufferByte(mScanlineStride * height, mNumBanks);
   }

   @Override
   public int getNumDataElements()
   {
      return 1;
   }

   @Override
   public int[] getSampleSize()
   {
      // Every band is one bit deep.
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
      if(bands.length > mBankIndices.length)
         throw new RasterFormatException("Number of selected bands is bigger than actual number of bands.");

      // Each selected band is translated to its bank, so the subset keeps addressing the original
      // banks.
      int[] newBankIndices = IntStream.of(bands).map(b -> mBankIndices[b]).toArray();
      return new PCLPlaneSampleModel(width, height, newBankIndices);
   }

   @Override
   public int getSample(int x, int y, int b, DataBuffer data)
   {
      if(x < 0 || y < 0 || x >= width || y >= height || b >= numBands || b < 0)
         throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");

      // Example with width 16: stride is 2, and x = 11, y = 2 give index 2 * 2 + 1 = 5 and shift 7
      // - 3 = 4.
      int index = y * mScanlineStride + x / 8;
      int shift = 7 - (x % 8);
      return (data.getElem(mBankIndices[b], index) >>> shift) & 0x1;
   }

   @Override
   public void setSample(int x, int y, int b, int s, DataBuffer data)
   {
      if(x < 0 || y < 0 || x >= width || y >= height || b >= numBands || b < 0)
         throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");

      int index = y * mScanlineStride + x / 8;
      int shift = 7 - (x % 8);
      int element = data.getElem(mBankIndices[b], index);
      // Clears the target bit, then ORs in the low bit of s, leaving the other seven pixels of the
      // byte unchanged.
      element &= ~(1 << shift);
      element |= (s & 0x1) << shift;
      data.setElem(mBankIndices[b], index, element);
   }

   @Override
   public Object getDataElements(int x, int y, Object obj, DataBuffer data)
   {
      if(x < 0 || y < 0 || x >= width || y >= height)
         throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");

      int index = y * mScanlineStride + x / 8;
      int shift = 7 - (x % 8);

      int p = 0;

      // Walking from the highest band down and shifting left puts band 0 in bit 0; bands 0, 1, 2
      // holding 1, 0, 1 give 0b101 = 5.
      for(int b = numBands - 1; b >= 0; b--)
      {
         int element = data.getElem(mBankIndices[b], index);
         p <<= 1;
         p |= (element >>> shift) & 0x1;
      }

      // Reuses the caller's byte array when one is given; only the low 8 bits of p survive the
      // cast.
      byte[] pixel = obj != null ? (byte[]) obj : new byte[1];
      pixel[0] = (byte) p;
      return pixel;
   }

   @Override
   public void setDataElements(int x, int y, Object obj, DataBuffer data)
   {
      if(x < 0 || y < 0 || x >= width || y >= height)
         throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");

      int index = y * mScanlineStride + x / 8;
      int shift = 7 - (x % 8);

      byte pixel = ((byte[]) obj)[0];

      // Inverse of getDataElements: bit b of the pixel byte goes to band b.
      for(int b = 0; b < numBands; b++)
      {
         int element = data.getElem(mBankIndices[b], index);
         element &= ~(1 << shift);
         element |= (pixel & 0x1) << shift;
         data.setElem(mBankIndices[b], index, element);
         pixel >>>= 1;
      }
   }

   @Override
   public boolean equals(Object obj)
   {
      if(this == obj)
         return true;

      if(obj == null || getClass() != obj.getClass())
         return false;

      PCLPlaneSampleModel other = (PCLPlaneSampleModel) obj;

      // Equality and hashCode use width, height and the bank mapping, whose length fixes numBands.
      return (width == other.width
         && height == other.height
         && Arrays.equals(mBankIndices, other.mBankIndices));
   }

   @Override
   public int hashCode()
   {
      int result = 1;
      result = 31 * result + width;
      result = 31 * result + height;
      result = 31 * result + Arrays.hashCode(mBankIndices);
      return result;
   }
}
