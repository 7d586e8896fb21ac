/*
 * Reads and writes the IM Image Input Descriptor: parsing takes unit bases, resolutions, image
 * size and default cell size from fixed offsets in a body of at least 32 bytes, plus a color word
 * at offset 34 when at least 36 bytes are present. Writing builds a 32-byte body, or a 36-byte
 * body when a color is set, and also fills in fixed constant words. validate runs after parsing
 * and before every write. The no-argument constructor sets both unit bases to TEN_INCHES but
 * leaves resolution and size at zero, so these must be set before writing or validate throws.
 */
package de.dorrevia.mtext.afpbox.imimage.sf;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;

public final class IMImageInputDescriptor extends AbstractParsedStructuredField
{
	public UnitBase mUnitBaseX;
	public UnitBase mUnitBaseY;
	public int mResolutionX;
	public int mResolutionY;
	public int mSizeX;
	public int mSizeY;
	public Integer mDefaultCellSizeX;
	public Integer mDefaultCellSizeY;
	public AFPColor mColor;

	public IMImageInputDescriptor()
	{
		super(13870715);
		mUnitBaseX = UnitBase.TEN_INCHES;
		mUnitBaseY = UnitBase.TEN_INCHES;
	}

	public IMImageInputDescriptor(StructuredFieldAccessor accessor) throws IOException
	{
		super(13870715, accessor);
		try (InputStream in = accessor.getSegmentedDataAsStream())
		{
			byte[] data = StreamUtil.readAll(in);
			// Bytes 0-11, 22-27 and 32-33 are not read by this parser.
			if (data.length < 32)
			{
				throw new AFPDataException("Error reading IM Image Input Descriptor: Invalid length.");
			}
			this.mUnitBaseX = UnitBase.fromCode(ByteArrayUtil.getByte(data, 12));
			this.mUnitBaseY = UnitBase.fromCode(ByteArrayUtil.getByte(data, 13));
			this.mResolutionX = ByteArrayUtil.getWord(data, 14);
			this.mResolutionY = ByteArrayUtil.getWord(data, 16);
			this.mSizeX = ByteArrayUtil.getWord(data, 18);
			this.mSizeY = ByteArrayUtil.getWord(data, 20);
			// Here 0, not 0xFFFF, is passed as the special value that becomes null.
			this.mDefaultCellSizeX = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 28), 0, null);
			this.mDefaultCellSizeY = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 30), 0, null);
			// A 34- or 35-byte body leaves mColor null.
			if (data.length >= 36)
			{
				int rawColor = ByteArrayUtil.getWord(data, 34);
				this.mColor = (rawColor != 0xFFFF) ? new AFPColor(rawColor) : null;
			}
			// Runs after every field is assigned, so a body with zero resolution or size, or only
			// one default cell size, makes the constructor throw.
			this.validate();
		}
	}

	@Override
	protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException
	{
		// Validation comes first so that an object failing the checks is never encoded.
		this.validate();

		// The 36-byte form, which carries the color word, is chosen only when a color is set.
		byte[] data = new byte[mColor != null ? 36 : 32];
		ByteArrayUtil.setWord(data, 2, 2400);
		ByteArrayUtil.setWord(data, 4, 2400);
		ByteArrayUtil.setByte(data, 12, mUnitBaseX.mCode);
		ByteArrayUtil.setByte(data, 13, mUnitBaseY.mCode);
		ByteArrayUtil.setWord(data, 14, mResolutionX);
		ByteArrayUtil.setWord(data, 16, mResolutionY);
		ByteArrayUtil.setWord(data, 18, mSizeX);
		ByteArrayUtil.setWord(data, 20, mSizeY);
		ByteArrayUtil.setWord(data, 26, 45 * 256);
		// A null cell size is written back as 0, the same value the parser turns into null.
		ByteArrayUtil.setWord(data, 28, AFPSpecialValues.replace(mDefaultCellSizeX, null, 0));
		ByteArrayUtil.setWord(data, 30, AFPSpecialValues.replace(mDefaultCellSizeY, null, 0));
		if (data.length >= 34)
		{
			ByteArrayUtil.setWord(data, 32, 1);
		}
		if (data.length >= 36)
		{
			int rawColor = (mColor != null) ? mColor.mValue : AFPColor.DEVICE_DEFAULT.mValue;
			ByteArrayUtil.setWord(data, 34, rawColor);
		}
		return new StructuredField(13870715, 0, null, data);
	}

	private void validate() throws AFPException
	{
		if (mResolutionX == 0 || mResolutionY == 0)
		{
			throw new AFPDataException("Zero IM Image resolution is invalid.");
		}
		if (mSizeX == 0 || mSizeY == 0)
		{
			throw new AFPDataException(String.format("Invalid IM Image size: %sx%s", mSizeX, mSizeY));
		}
		// Both default cell sizes must be present or both absent: 16 and null throws, while null
		// and null passes.
		if ((mDefaultCellSizeX == null) != (mDefaultCellSizeY == null))
		{
			throw new AFPDataException(String.format("Invalid IM Image Cell size: %sx%s", mDefaultCellSizeX, mDefaultCellSizeY));
		}
	}
	
	@Override
	public String toString()
	{
		return String.format("IM Image Input Descriptor [resolutionX = 1/%s * %s, resolutionY = 1/%s * %s, sizeX=%s, sizeY=%s, defaultCellSizeX=%s, defaultCellSizeY=%s, color=%s]",
				mResolutionX, mUnitBaseX,
				mResolutionY, mUnitBaseY,
				mSizeX, mSizeY,
				mDefaultCellSizeX, mDefaultCellSizeY, mColor);
	}
}
