/*
 * Parses the data of a Graphics Data Descriptor structured field into a window specification and a
 * set of current drawing defaults. The constructor reads the field's segmented data as a sequence
 * of self-identifying parameters through RawGDDParameters and dispatches on each parameter's code.
 * Window parameters build a GDDWindowSpecification. Set Current Defaults parameters are decoded by
 * GDDSetCurrentDefaultsParser and merged into one shared GDDCurrentDefaults, so later parameters
 * overwrite values that earlier ones set. Parsing fails on an unknown parameter code and on a
 * field that carries no window parameter.
 */
package de.dorrevia.mtext.afpbox.goca.sf;

import de.dorrevia.mtext.afpbox.color.AFPColor;
import de.dorrevia.mtext.afpbox.color.AFPGeneralColor;
import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.goca.GOCACharacterDirection;
import de.dorrevia.mtext.afpbox.goca.GOCALineEnd;
import de.dorrevia.mtext.afpbox.goca.GOCALineJoin;
import de.dorrevia.mtext.afpbox.goca.GOCALineType;
import de.dorrevia.mtext.afpbox.goca.GOCAMixMode;
import de.dorrevia.mtext.afpbox.goca.GOCAPrecision;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.common.GeometryFormatUtil;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Graphics Data Descriptor structured field.
 */
public final class GraphicsDataDescriptor extends AbstractParsedStructuredField
{
	// --- CONSTANTS ------------------------------------

	public static final int								CODE_WINDOW_SPECIFICATION				= 0xf6;
	/**
	 * These are the parameter codes the constructor dispatches on; any other code makes the
	 * constructor throw.
	 */
	public static final int								CODE_SET_CURRENT_DEFAULTS				= 0x21;
	public static final int								CODE_RETIRED_DRAWING_ORDER_SUBSET		= 0xf7;

	/**
	 * This is the attribute group named by the first data byte of a Set Current Defaults
	 * parameter. The group decides which mask bits parseSetCurrentDefaults tests and how many
	 * bytes each bit consumes.
	 */
	enum GDDCurrentDefaultsSet
	{
		DRAWING_ATTRIBUTES(0x00),
		LINE_ATTRIBUTES(0x01),
		CHARACTER_ATTRIBUTES(0x02),
		MARKER_ATTRIBUTES(0x03),
		PATTERN_ATTRIBUTES(0x04),
		ARC_PARAMETERS(0x0b),
		PROCESS_COLOR_ATTRIBUTES(0x10),
		NORMAL_LINE_WIDTH_ATTRIBUTE(0x11);

		public final int	mCode;

		private GDDCurrentDefaultsSet(int code)
		{
			mCode = code;
			// Each constant registers its code as it is created, so that fromCode, which looks
			// codes up through EnumCodes, can find it.
			EnumCodes.register(mCode, this);
		}

		public static GDDCurrentDefaultsSet fromCode(int code) throws AFPEnumException
		{
			return EnumCodes.getEnumInstance(code, GDDCurrentDefaultsSet.class);
		}
	}

	// --- FIELDS ---------------------------------------

	public GDDWindowSpecification						mWindowSpecification			= null;
	/**
	 * This starts with every value null, and each Set Current Defaults parameter fills in only the
	 * values its mask selects. The window specification field above stays null until a window
	 * parameter is read, and a descriptor whose constructor returns never has it null.
	 */
	public GDDCurrentDefaults							mCurrentDefaults				= new GDDCurrentDefaults();

	// --- CONSTRUCTORS ---------------------------------

	public GraphicsDataDescriptor(StructuredFieldAccessor accessor) throws IOException
	{
		super(0xD3A6BB, accessor);

		InputStream in = accessor.getSegmentedDataAsStream();
		while (true)
		{
			// The result is null only when the stream ends exactly between parameters, which ends
			// the loop. A parameter cut off part way throws EOFException instead.
			RawGDDParameters rawParams = RawGDDParameters.readFromStream(in);
			if (rawParams == null)
				break;
			switch (rawParams.mCode)
			{
				case CODE_WINDOW_SPECIFICATION:
					// If the field holds several window parameters, the last one replaces the
					// earlier ones.
					mWindowSpecification = new GDDWindowSpecification(rawParams);
					break;
				case CODE_SET_CURRENT_DEFAULTS:
					parseSetCurrentDefaults(rawParams);
					break;
				// The parameter has already been consumed from the stream, so dropping it here
				// lets the loop go on with the next one instead of reaching the unknown-code
				// branch.
				case CODE_RETIRED_DRAWING_ORDER_SUBSET:
					// Skip.
					break;
				default:
					throw new AFPDataException("Unknown self-defining parameters in Graphics Data Descriptor.");
			}
		}

		// This is checked only after all parameters are read, because the window parameter may
		// appear anywhere in the sequence.
		if (mWindowSpecification == null)
			throw new AFPDataException("Missing window specification in Graphics Data Descriptor.");
	}

	// --- METHODS --------------------------------------

	private void parseSetCurrentDefaults(RawGDDParameters rawParams) throws AFPException, AFPEnumException
	{
		// Set Current Defaults structure:
		// ===============================
		//
		// | Byte # | Len | Description |
		// |-------------------------------------------------------------------------------------------------:|
		// | 0 | 1 | Defaults being set. |
		// | ------ | --- | --------------------------------------------------------------------------------- |
		// | 1-2 | 2 | Mask: If set, current default is set to appended data. |
		// | ------ | --- | --------------------------------------------------------------------------------- |
		// | 3 | 1 | Indicator for using defaults set (D) or assigned values (V). Format: xxxD xxxV |
		// | | 0xf - use defaults is specified |
		// | | 0x8f - use values is specified |

		GDDSetCurrentDefaultsParser p = new GDDSetCurrentDefaultsParser(rawParams);
		// A use-defaults flag leaves mCurrentDefaults untouched, and in that case the mask and the
		// appended values are not read at all.
		if (!p.isUseValues())
			return;

		// Within each case the bits are tested from high to low, and every set bit consumes its
		// value at the parser's running offset, so the order of the tests must follow the byte
		// order of the appended data. For example, LINE_ATTRIBUTES with mask 0xA000 reads the line
		// type from byte 4 and the line end from byte 5, while line width (0x4000) and line join
		// (0x1000) keep their earlier values. Mask bits that no case tests consume no bytes.
		int mask = p.getMask();
		switch (p.getSet())
		{
			case DRAWING_ATTRIBUTES:
				// The colour in this group is a single two-byte value, while the process-colour
				// group further down carries a colour of variable length.
				if ((mask & 0x8000) != 0)
					mCurrentDefaults.mColor = new AFPColor(p.readWord());
				if ((mask & 0x2000) != 0)
					mCurrentDefaults.mForegroundMix = GOCAMixMode.fromCode(p.readByte());
				if ((mask & 0x1000) != 0)
					mCurrentDefaults.mBackgroundMix = GOCAMixMode.fromCode(p.readByte());
				break;
			case LINE_ATTRIBUTES:
				if ((mask & 0x8000) != 0)
					mCurrentDefaults.mLineType = GOCALineType.fromCode(p.readByte());
				if ((mask & 0x4000) != 0)
					mCurrentDefaults.mLineWidth = p.readByte();
				if ((mask & 0x2000) != 0)
					mCurrentDefaults.mLineEnd = GOCALineEnd.fromCode(p.readByte());
				if ((mask & 0x1000) != 0)
					mCurrentDefaults.mLineJoin = GOCALineJoin.fromCode(p.readByte());
				break;
			case CHARACTER_ATTRIBUTES:
				// Angle and shear each take two shorts, x then y, and the cell takes two shorts,
				// width then height. With every bit set, this group consumes 4 + 4 + 1 + 1 + 1 + 4
				// = 15 bytes.
				if ((mask & 0x8000) != 0)
					mCurrentDefaults.mCharacterAngle = new Point(p.readShort(), p.readShort());
				if ((mask & 0x4000) != 0)
					mCurrentDefaults.mCharacterCell = new Dimension(p.readShort(), p.readShort());
				if ((mask & 0x2000) != 0)
					mCurrentDefaults.mCharacterDirection = GOCACharacterDirection.fromCode(p.readByte());
				if ((mask & 0x1000) != 0)
					mCurrentDefaults.mCharacterPrecision = GOCAPrecision.fromCode(p.readByte());
				if ((mask & 0x0800) != 0)
					mCurrentDefaults.mCharacterSet = p.readByte();
				if ((mask & 0x0400) != 0)
					mCurrentDefaults.mCharacterShear = new Point(p.readShort(), p.readShort());
				break;
			case MARKER_ATTRIBUTES:
				if ((mask & 0x1000) != 0)
					mCurrentDefaults.mMarkerPrecision = GOCAPrecision.fromCode(p.readByte());
				if ((mask & 0x0800) != 0)
					mCurrentDefaults.mMarkerSet = p.readByte();
				if ((mask & 0x0100) != 0)
					mCurrentDefaults.mMarkerSymbol = p.readByte();
				break;
			case PATTERN_ATTRIBUTES:
				if ((mask & 0x0800) != 0)
					mCurrentDefaults.mPatternSet = p.readByte();
				if ((mask & 0x0100) != 0)
					mCurrentDefaults.mPatternSymbol = p.readByte();
				break;
			// The values are read in the order major X, minor Y, minor X, major Y, matching mask
			// bits 0x8000 down to 0x1000, so they are not grouped by axis.
			case ARC_PARAMETERS:
				if ((mask & 0x8000) != 0)
					mCurrentDefaults.mArcMajorX = p.readShort();
				if ((mask & 0x4000) != 0)
					mCurrentDefaults.mArcMinorY = p.readShort();
				if ((mask & 0x2000) != 0)
					mCurrentDefaults.mArcMinorX = p.readShort();
				if ((mask & 0x1000) != 0)
					mCurrentDefaults.mArcMajorY = p.readShort();
				break;
			// This group writes the same mix and colour fields as DRAWING_ATTRIBUTES, but the mix
			// modes sit in the higher bits and the colour comes last.
			case PROCESS_COLOR_ATTRIBUTES:
				if ((mask & 0x8000) != 0)
					mCurrentDefaults.mForegroundMix = GOCAMixMode.fromCode(p.readByte());
				if ((mask & 0x4000) != 0)
					mCurrentDefaults.mBackgroundMix = GOCAMixMode.fromCode(p.readByte());
				// This must stay the last read in the case, because readProcessColor takes every
				// remaining byte and does not advance the offset.
				if ((mask & 0x2000) != 0)
					mCurrentDefaults.mColor = p.readProcessColor();
				break;
			case NORMAL_LINE_WIDTH_ATTRIBUTE:
				if ((mask & 0x8000) != 0)
					mCurrentDefaults.mNormalLineWidth = p.readWord();
				break;
			// Every constant of GDDCurrentDefaultsSet has a case above, so this branch is reached
			// only if a constant is added without one.
			default:
				throw new IllegalStateException("Corrupted code.");
		}
	}

	@Override
	public String toString()
	{
		return "Graphics Data Descriptor [" +
			"windowSpecification = " + mWindowSpecification + ", " +
			"currentDefaults = " + mCurrentDefaults + "]";
	}

	// --- INNER CLASSES --------------------------------

	static class GDDSetCurrentDefaultsParser
	{
		/**
		 * This holds the whole parameter data, whose first four bytes are the header: the group,
		 * the mask and the flag.
		 */
		private final RawGDDParameters	mRawParameters;

		/**
		 * This is the offset of the next value byte. Reads only move it forward, and the bounds
		 * checks keep it at or below the data length.
		 */
		private int						currentOffset;

		private static final int		FLAG_USE_DEFAULTS	= 0x0f;
		private static final int		FLAG_USE_VALUES		= 0x8f;

		public GDDSetCurrentDefaultsParser(RawGDDParameters rawParams) throws AFPException
		{
			mRawParameters = rawParams;
			// Values start right after the four header bytes, so the first read is at offset 4.
			currentOffset = 4;

			if (rawParams.mCode != CODE_SET_CURRENT_DEFAULTS)
				throw new IllegalArgumentException();
			// This ensures that the header at offsets 0 to 3 exists, because getSet, getMask and
			// getFlag read those fixed offsets without checking here.
			if (rawParams.mData.length < 4)
				throw new AFPDataException("Illegal Set Current Defaults format: Too short.");
			// Any flag other than the two known values is rejected here, so isUseValues only has
			// to tell those two apart.
			int flag = getFlag();
			if (flag != FLAG_USE_DEFAULTS && flag != FLAG_USE_VALUES)
				throw newIllegalFormatException();
		}

		public boolean isUseValues()
		{
			int flag = getFlag();
			if (flag == FLAG_USE_VALUES)
				return true;
			else
				return false;
		}

		public GDDCurrentDefaultsSet getSet() throws AFPException
		{
			return GDDCurrentDefaultsSet.fromCode(mRawParameters.mData[0]);
		}

		private int getFlag()
		{
			return ByteArrayUtil.getByte(mRawParameters.mData, 3);
		}

		public int getMask()
		{
			return ByteArrayUtil.getWord(mRawParameters.mData, 1);
		}

		public int readByte() throws AFPDataException
		{
			// The read needs one unread byte. With 5 data bytes, a read at offset 4 succeeds and a
			// read at offset 5 throws.
			if (currentOffset > mRawParameters.mData.length - 1)
				throw newIllegalFormatException();
			int result = ByteArrayUtil.getByte(mRawParameters.mData, currentOffset);
			currentOffset++;
			return result;
		}

		/**
		 * The read needs two unread bytes. With 6 data bytes, a read at offset 4 succeeds and a
		 * read at offset 5 throws, and a failed read leaves the offset unchanged.
		 */
		public int readWord() throws AFPDataException
		{
			if (currentOffset > mRawParameters.mData.length - 2)
				throw newIllegalFormatException();
			int result = ByteArrayUtil.getWord(mRawParameters.mData, currentOffset);
			currentOffset += 2;
			return result;
		}

		/**
		 * This has the same bounds check and two-byte step as readWord; only the ByteArrayUtil
		 * accessor that decodes the value differs.
		 */
		public int readShort() throws AFPDataException
		{
			if (currentOffset > mRawParameters.mData.length - 2)
				throw newIllegalFormatException();
			int result = ByteArrayUtil.getShort(mRawParameters.mData, currentOffset);
			currentOffset += 2;
			return result;
		}

		public AFPProcessColor readProcessColor() throws AFPException
		{
			// This copies from the current offset to the end of the data, so the copy is empty if
			// earlier reads consumed every byte; the offset itself does not move.
			byte[] raw = Arrays.copyOfRange(mRawParameters.mData, currentOffset, mRawParameters.mData.length);
			return AFPProcessColor.fromByteArray(raw);
		}

		private AFPDataException newIllegalFormatException()
		{
			return new AFPDataException("Illegal Set Current Defaults format.");
		}
	}

	/**
	 * The field values here serve as the defaults when an object is built with the no-argument
	 * constructor; the parsing constructor overwrites all of them.
	 */
	public final static class GDDWindowSpecification
	{
		public static final int					FLAG_ABSOLUTE							= 0x40;
		public static final int					FLAG_IMAGE_RESOLUTION					= 0x10;
		public static final int					FLAG_NON_SYMMETRIC						= 0x08;
		public static final int					FLAGS_DEFAULT							= FLAG_ABSOLUTE;

		public int							mFlags							= FLAGS_DEFAULT;
		public UnitBase						mUnitBase							= UnitBase.TEN_INCHES;
		public int							mUnitsPerUnitBaseX				= 14400;
		public int							mUnitsPerUnitBaseY				= 14400;
		public int							mImageResolutionXY				= 14400;
		public int							mWindowLeft;
		public int							mWindowRight;
		public int							mWindowBottom;
		public int							mWindowTop;

		public GDDWindowSpecification()
		{
		}

		/**
		 * A parameter of any other code raises IllegalArgumentException, unlike malformed data,
		 * which raises AFPDataException.
		 */
		public GDDWindowSpecification(RawGDDParameters rawParams) throws AFPException
		{
			byte[] raw = rawParams.mData;

			if (rawParams.mCode != CODE_WINDOW_SPECIFICATION)
				throw new IllegalArgumentException();
			// Only 18 or 22 data bytes are accepted. Format 0 reads bytes 0 to 17, so with 22
			// bytes the last four are not read.
			if (raw.length != 10 + 8 && raw.length != 10 + 12)
				throw new AFPDataException(String.format("Invalid GDD window specification (invalid data length: %s bytes).", raw.length));

			mFlags = ByteArrayUtil.getByte(raw, 0);
			// At index 1, there's a reserved byte.

			// Only geometric parameter format 0 is supported.
			int format = ByteArrayUtil.getByte(raw, 2);
			switch (format)
			{
				case 0:
					// Offsets 3 to 9 hold the unit base byte and three two-byte resolution values,
					// and offsets 10 to 17 hold the four window edges, read with getShort.
					mUnitBase = UnitBase.fromCode(ByteArrayUtil.getByte(raw, 3));
					mUnitsPerUnitBaseX = ByteArrayUtil.getWord(raw, 4);
					mUnitsPerUnitBaseY = ByteArrayUtil.getWord(raw, 6);
					mImageResolutionXY = ByteArrayUtil.getWord(raw, 8);
					mWindowLeft = ByteArrayUtil.getShort(raw, 10);
					mWindowRight = ByteArrayUtil.getShort(raw, 12);
					mWindowBottom = ByteArrayUtil.getShort(raw, 14);
					mWindowTop = ByteArrayUtil.getShort(raw, 16);
					break;
				default:
					throw new AFPDataException("Unknown geometric parameter format in GDD Window Specification.");
			}
		}

		/**
		 * Each resolution is printed as 1/units followed by the unit base; with the defaults,
		 * unitX appears as 1/14400 * followed by the unit base's string form.
		 */
		@Override
		public String toString()
		{
			return String.format("Window Specification [" +
				"flags = X'%02x', " +
				"unitX = 1/%s * %s, " +
				"unitY = 1/%s * %s, " +
				"imageResolutionXY = 1/%s * %s, " +
				"windowLeft = %s, " +
				"windowRight = %s, " +
				"windowBottom = %s, " +
				"windowTop = %s]",
				mFlags,
				mUnitsPerUnitBaseX, mUnitBase,
				mUnitsPerUnitBaseY, mUnitBase,
				mImageResolutionXY, mUnitBase,
				mWindowLeft,
				mWindowRight,
				mWindowBottom,
				mWindowTop);
		}
	}

	/**
	 * A null field means that no parameter set that value; when two parameters set the same value,
	 * the later one wins.
	 */
	public final static class GDDCurrentDefaults
	{
		public GOCAMixMode					mForegroundMix					= null;
		public GOCAMixMode					mBackgroundMix					= null;
		public AFPGeneralColor				mColor							= null;
		public GOCALineType					mLineType						= null;
		public Integer						mLineWidth						= null;
		public GOCALineEnd					mLineEnd						= null;
		public GOCALineJoin					mLineJoin						= null;
		public Integer						mNormalLineWidth				= null;
		public Point						mCharacterAngle					= null;
		public Dimension					mCharacterCell					= null;
		public GOCACharacterDirection		mCharacterDirection				= null;
		public GOCAPrecision				mCharacterPrecision				= null;
		public Integer						mCharacterSet					= null;
		public Point						mCharacterShear					= null;
		public GOCAPrecision				mMarkerPrecision				= null;
		public Integer						mMarkerSet						= null;
		public Integer						mMarkerSymbol					= null;
		public Integer						mPatternSet						= null;
		public Integer						mPatternSymbol					= null;
		public Integer						mArcMajorX						= null;
		public Integer						mArcMinorY						= null;
		public Integer						mArcMinorX						= null;
		public Integer						mArcMajorY						= null;

		public GDDCurrentDefaults()
		{
		}

		/**
		 * This copies each field reference. Point and Dimension objects are mutable, so the copy
		 * shares them with the source, and a change made through either object is seen by both.
		 */
		public GDDCurrentDefaults(GDDCurrentDefaults other)
		{
			mForegroundMix = other.mForegroundMix;
			mBackgroundMix = other.mBackgroundMix;
			mColor = other.mColor;
			mLineType = other.mLineType;
			mLineWidth = other.mLineWidth;
			mLineEnd = other.mLineEnd;
			mLineJoin = other.mLineJoin;
			mNormalLineWidth = other.mNormalLineWidth;
			mCharacterAngle = other.mCharacterAngle;
			mCharacterCell = other.mCharacterCell;
			mCharacterDirection = other.mCharacterDirection;
			mCharacterPrecision = other.mCharacterPrecision;
			mCharacterSet = other.mCharacterSet;
			mCharacterShear = other.mCharacterShear;
			mMarkerPrecision = other.mMarkerPrecision;
			mMarkerSet = other.mMarkerSet;
			mMarkerSymbol = other.mMarkerSymbol;
			mPatternSet = other.mPatternSet;
			mPatternSymbol = other.mPatternSymbol;
			mArcMajorX = other.mArcMajorX;
			mArcMinorY = other.mArcMinorY;
			mArcMinorX = other.mArcMinorX;
			mArcMajorY = other.mArcMajorY;
		}

		/**
		 * Points and dimensions are formatted through GeometryFormatUtil, and every other value
		 * through its own string form.
		 */
		@Override
		public String toString()
		{
			return String.format("Current Defaults [" +
				"foregroundMix = %s, " +
				"backgroundMix = %s, " +
				"color = %s, " +
				"lineType = %s, " +
				"lineWidth = %s, " +
				"lineEnd = %s, " +
				"lineJoin = %s, " +
				"normalLineWidth = %s, " +
				"characterAngle = %s, " +
				"characterCell = %s, " +
				"characterDirection = %s, " +
				"characterPrecision = %s, " +
				"characterSet = %s, " +
				"characterShear = %s, " +
				"markerPrecision = %s, " +
				"markerSet = %s, " +
				"markerSymbol = %s, " +
				"patternSet = %s, " +
				"patternSymbol = %s, " +
				"arcMajorX = %s, " +
				"arcMinorY = %s, " +
				"arcMinorX = %s, " +
				"arcMajorY = %s]",
				mForegroundMix,
				mBackgroundMix,
				mColor,
				mLineType,
				mLineWidth,
				mLineEnd,
				mLineJoin,
				mNormalLineWidth,
				GeometryFormatUtil.formatPoint(mCharacterAngle),
				GeometryFormatUtil.formatDimension(mCharacterCell),
				mCharacterDirection,
				mCharacterPrecision,
				mCharacterSet,
				GeometryFormatUtil.formatPoint(mCharacterShear),
				mMarkerPrecision,
				mMarkerSet,
				mMarkerSymbol,
				mPatternSet,
				mPatternSymbol,
				mArcMajorX,
				mArcMinorY,
				mArcMinorX,
				mArcMajorY);
		}
	}
}
