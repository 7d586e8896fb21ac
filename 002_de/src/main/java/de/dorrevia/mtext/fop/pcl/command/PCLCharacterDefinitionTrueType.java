/*
 * TrueType-format character definition that parses no descriptor fields of its own. Its data block
 * is a 2-byte size, a 2-byte glyph id, the glyph bytes, a reserved byte and a checksum byte.
 * Loading checks the size against the command's byte count, parses the glyph through TTFFileReader
 * and verifies the checksum. Saving writes the glyph through TTFFileWriter with a freshly computed
 * checksum.
 */
package de.dorrevia.mtext.fop.pcl.command;

import de.dorrevia.mtext.fop.fonts.opentype.OpenTypeGlyfData;
import de.dorrevia.mtext.fop.fonts.opentype.TTFFileReader;
import de.dorrevia.mtext.fop.fonts.opentype.TTFFileWriter;
import de.dorrevia.mtext.fop.pcl.PCLIOException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PCLCharacterDefinitionTrueType extends PCLCharacterDefinition 
{
	/**
	 * These 4 bytes are the glyph id (2), the reserved byte (1) and the checksum byte (1), all
	 * counted in the size field.
	 */
	private static final int EXTRA_DATA_SIZE = 4;
	private int mCharacterDataSize;
	private int mGlyphId;
	private TrueTypeGlyphData mGlyphData = new TrueTypeGlyphData();
	private int mChecksumReserved;
	protected PCLCharacterDefinitionTrueType()
	{
		super(CLASS_TRUETYPE, PCL_CHARACTER_FORMAT_TRUETYPE_SCALABLE);
	}
	protected PCLCharacterDefinitionTrueType(PCLCommand parent)
	{
		super(CLASS_TRUETYPE, PCL_CHARACTER_FORMAT_TRUETYPE_SCALABLE, parent);
	}
	@Override
	protected int loadHeaderExtraData(DataInputStream in, int sizeLeft) throws IOException
	{
		// The base descriptor leaves 0 bytes here. Any bytes that are left are skipped and
		// reported as consumed, so loadData's remaining count reaches zero.
		PCLSoftFontDataUtil.skipFully(in, sizeLeft);
		return sizeLeft;
	}
	public void setGlyfId(int id)
	{
		mGlyphId = id;
	}
	public int getGlyfId()
	{
		return mGlyphId;
	}
	public OpenTypeGlyfData getGlyfData() throws IOException
	{
		return mGlyphData.getGlyfData();
	}
	public PCLCharacterDefinitionTrueType setGlyfData(OpenTypeGlyfData data) throws IOException
	{
		// A null argument throws IllegalArgumentException from the inner holder.
		mGlyphData.setGlyfData(data);
		// The stored size is adjusted to the new glyph size plus the extra data. It is written and
		// checksummed on save.
		mCharacterDataSize = mGlyphData.getSize() + EXTRA_DATA_SIZE;
		return this;
	}
	@Override
	protected int getCharDataSize()
	{
		// Adds the size short. Example: a 30-byte glyph gives a size of 34 and 36 data bytes, so
		// updateValue gives 2 + 0 + 2 + 36 = 40.
		return mCharacterDataSize + 2;
	}
	private int calculateChecksum()
	{
		int byteSum = PCLSoftFontDataUtil.checksumShort(mCharacterDataSize); 
		byteSum += PCLSoftFontDataUtil.checksumShort(mGlyphId);
		byteSum += mGlyphData.checksum();
		// Negating the sum and keeping the low byte makes the sum plus checksum a multiple of 256.
		// A sum of 300 gives 212, and 300 + 212 = 512. The reserved byte is not included.
		return (-(byteSum)) & 0xff;
	}
	@Override
	protected PCLCharacterDefinition loadCharacterData(DataInputStream in) throws IOException
	{
		mCharacterDataSize = in.readUnsignedShort();
		// Total bytes minus descriptor, extra header bytes, format, continuation and size short
		// must equal the declared size. Example: 40 - 2 - 0 - 4 = 34.
		int dataSizeExpected = getCharacterBytes() - getDescriptorSize() - getExtraDescriptorSize() - EXTRA_DATA_SIZE;
		// A larger size is treated as continued data, and a smaller one as a mismatch. Sizes below
		// 4 would give a negative glyph length.
		if(mCharacterDataSize > dataSizeExpected)
			throw new PCLIOException("Continuation currently unsupported in Character Definition!", in);
		if(mCharacterDataSize < dataSizeExpected)
			throw new PCLIOException("Error loading TrueType PCL Soft Font character - the character data size (" + mCharacterDataSize + ") is other that expected (" + dataSizeExpected + ")!", in);
		if(mCharacterDataSize < EXTRA_DATA_SIZE)
			throw new PCLIOException("Error loading TrueType PCL Soft Font character - invalid character data size (" + mCharacterDataSize + ")!", in);
		mGlyphId = in.readUnsignedShort();
		mGlyphData.load(in, mCharacterDataSize - EXTRA_DATA_SIZE);
		mChecksumReserved = in.readUnsignedByte();
		int actualChecksum = in.readUnsignedByte();
		// The checksum is computed by saving the parsed glyph again, so it is compared against the
		// bytes the glyph writes back rather than the raw bytes read.
		int expectedChecksum = calculateChecksum();
		if(actualChecksum != expectedChecksum)
			throw new PCLIOException("Invalid checksum - the TrueType PCL Soft-Font is corrupted!", in);
		return this;
	}
	@Override
	protected void saveCharacterData(DataOutputStream out) throws IOException
	{
		// The size comes from the last load or setGlyfData, and the checksum is recomputed on each
		// save.
		out.writeShort(mCharacterDataSize);
		out.writeShort(mGlyphId);
		mGlyphData.save(out);
		out.writeByte(mChecksumReserved);
		out.writeByte(calculateChecksum());
	}
	private static class TrueTypeGlyphData
	{
		private OpenTypeGlyfData mData = new OpenTypeGlyfData();
		public int getSize()
		{
			return mData.getSize();
		}
		public TrueTypeGlyphData load(DataInputStream in, int size) throws IOException
		{
			// Exactly the glyph bytes are read into a buffer first, so parsing cannot consume the
			// trailing reserved and checksum bytes.
			byte[] data  = new byte[size];
			in.readFully(data);
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			TTFFileReader reader = new TTFFileReader(stream);
			//@formatter:off
			OpenTypeGlyfData loaded = (OpenTypeGlyfData) new OpenTypeGlyfData()
					.setLoadLength(data.length)
					.load(reader);
			//@formatter:on
			mData = loaded;
			return this;
		}
		public TrueTypeGlyphData save(OutputStream out) throws IOException
		{
			TTFFileWriter writer = new TTFFileWriter(out);
			mData.save(writer);
			return this;
		}
		public int checksum()
		{
			// Serializes the glyph into a checksum stream. Any IOException is rethrown as
			// IllegalStateException.
			try(PCLSoftFontDataUtil.ChecksumOutputStream checksumOut = new PCLSoftFontDataUtil.ChecksumOutputStream())
			{
				save(checksumOut);
				return checksumOut.getChecksum();
			}
			catch (IOException e) 
			{
				// Cannot happen!
				throw new IllegalStateException("This should never happen.");
			}
		}
		protected OpenTypeGlyfData getGlyfData() throws IOException
		{
			return mData;
		}
		protected TrueTypeGlyphData setGlyfData(OpenTypeGlyfData data) throws IOException
		{
			if(null == data)
				throw new IllegalArgumentException("Open Type data cannot be null!");
			mData = data;
			return this;
		}
	}
}
