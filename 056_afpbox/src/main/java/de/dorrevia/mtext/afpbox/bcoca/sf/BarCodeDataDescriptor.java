/*
 * Parses the bar code data descriptor structured field into fields for units, symbol size, bar
 * code type, font, color and module dimensions. The parsing constructor reads a fixed 23-byte
 * block and decodes each value from its own byte offset. It then parses the triplets of the same
 * field and lets any color specification triplet replace the color taken from the block. The
 * no-argument constructor sets defaults instead and leaves the optional values null.
 */
package de.dorrevia.mtext.afpbox.bcoca.sf;

import de.dorrevia.mtext.afpbox.bcoca.BCOCABarCodeType;
import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPGeneralColor;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.AFPWeirdIntegers;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ColorSpecificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * BCOCA Bar Code Object - Bar Code Data Descriptor Structured Field (X'D3A6EB') <br>
 * 
 * This structured field specifies the characteristics of the bar code data to follow in one or more bar code data structured fields. <br>
 * Color may be overridden by a Color Specification triplet (X'5D') attached to this structured field.
 */
public final class BarCodeDataDescriptor extends AbstractParsedStructuredField
{
	/**
	 * The unit for each axis is the unit base divided by that axis's unit count; the defaults of
	 * 14400 per ten inches give 1/1440 inch.
	 */
	public UnitBase mUnitBase;
	public int      mUnitsPerUnitBaseX;
	public int      mUnitsPerUnitBaseY;

	/** @see #mUnitBase */
	public Integer mExtentX;
	
	/** @see #mUnitBase */
	public Integer mExtentY;
	
	/** @see #mUnitBase */
	public Integer mSymbolWidth;

	public BCOCABarCodeType mBarCodeType;
	
	/** Coding according to bar code specification */
	public int mBarCodeModifier;
	
	public Integer mFontLocalID;
	
	/** Default: device default */
	public AFPGeneralColor mColor;

	public Integer mModuleWidth;

	public Integer mElementHeight;
	
	public int mHeightMultiplier;
	
	public Integer mWideToNarrowRatio;
	

	public BarCodeDataDescriptor()
	{
		super(0xD3A6EB);
		mUnitBase = UnitBase.TEN_INCHES;
		mUnitsPerUnitBaseX = 14400;
		mUnitsPerUnitBaseY = 14400;
		mExtentX = null;
		mExtentY = null;
		mSymbolWidth = null;
		mBarCodeType = null;
		mBarCodeModifier = 0;
		mFontLocalID = null;
		mColor = AFPColor.DEVICE_DEFAULT_3;
		mModuleWidth = null;
		mElementHeight = null;
		// The height multiplier defaults to 1, whereas the parsed value is taken from byte 20
		// unchanged, zero included.
		mHeightMultiplier = 1;
		mWideToNarrowRatio = null;
	}
	
	public BarCodeDataDescriptor(StructuredFieldAccessor sfa)
			throws IOException
	{
		super(0xD3A6EB, sfa);

		// Both reads below go through this accessor: first the fixed block, then the triplets via
		// SFTripletUtil.readAndParse at the end.
		StructuredFieldAccessor repeatable = RepeatableSFAccessor.fromAccessor(sfa);
		byte[] data = new byte[23];
		try (InputStream in = repeatable.getSegmentedDataAsStream())
		{
			// Fewer than 23 bytes cannot hold all the fixed parameters; byte 1 is read by nothing
			// below.
			if (StreamUtil.readUntilDone(in, data) < data.length)
				throw new AFPDataException("Invalid Bar Code Data Descriptor structured field: Too short.");
		}

		mUnitBase = UnitBase.fromCode(ByteArrayUtil.getByte(data, 0));
		mUnitsPerUnitBaseX = ByteArrayUtil.getWord(data, 2);
		mUnitsPerUnitBaseY = ByteArrayUtil.getWord(data, 4);
		mExtentX = AFPWeirdIntegers.decodeWord(ByteArrayUtil.getWord(data, 6));
		mExtentY = AFPWeirdIntegers.decodeWord(ByteArrayUtil.getWord(data, 8));
		// A raw symbol width of zero becomes null, matching the null default.
		mSymbolWidth = ByteArrayUtil.getWord(data, 10);
		if (mSymbolWidth == 0)
			mSymbolWidth = null;
		// The type comes from one byte, so only codes up to 0xFF can match, and an
		// AFPEnumException from fromCode propagates out of this constructor.
		mBarCodeType = BCOCABarCodeType.fromCode(ByteArrayUtil.getByte(data, 12));
		mBarCodeModifier = ByteArrayUtil.getByte(data, 13);
		mFontLocalID = AFPWeirdIntegers.decodeByte(ByteArrayUtil.getByte(data, 14));
		int color = ByteArrayUtil.getWord(data, 15);
		// 0xFFFF gives a null color rather than an AFPColor. Any other value, e.g. 0x0002, is
		// wrapped as it is, and values missing from AFPColor's table later render as black.
		mColor = color != 0xffff
			? new AFPColor(color)
			: null;
		mModuleWidth = AFPWeirdIntegers.decodeByte(ByteArrayUtil.getByte(data, 17));
		mElementHeight = AFPWeirdIntegers.decodeWord(ByteArrayUtil.getWord(data, 18));
		mHeightMultiplier = ByteArrayUtil.getByte(data, 20);
		mWideToNarrowRatio = AFPWeirdIntegers.decodeWord(ByteArrayUtil.getWord(data, 21));
		
		// Triplets follow the fixed block. Each color specification triplet overwrites mColor, so
		// with several the last one wins, and with none the value from the block (possibly null)
		// stays.
		ParsedTripletInfo pti = SFTripletUtil.readAndParse(repeatable);
		for (AbstractParsedTriplet triplet : pti.mTriplets)
			if (triplet instanceof ColorSpecificationTriplet)
				mColor = ((ColorSpecificationTriplet) triplet).mColor;
	}
	
	@Override
	public String toString()
	{
		return String.format("Bar Code Data Descriptor [unitX = 1/%s * %s, unitY = 1/%s * %s, extent = [%s, %s], symbolWidth = %s, barCodeType = %s, barCodeModifier = %s, fontLocalID = %s, color = %s, moduleWidth = %s, elementHeight = %s, heightMultiplier = %s, wideToNarrowRatio = %s]",
				mUnitsPerUnitBaseX,
				mUnitBase,
				mUnitsPerUnitBaseY,
				mUnitBase,
				mExtentX,
				mExtentY,
				mSymbolWidth,
				mBarCodeType,
				mBarCodeModifier,
				mFontLocalID,
				mColor,
				mModuleWidth,
				mElementHeight,
				mHeightMultiplier,
				mWideToNarrowRatio
				);
	}
}
