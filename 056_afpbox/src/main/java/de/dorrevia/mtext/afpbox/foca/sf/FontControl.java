/*
 * Parses and rebuilds the Font Control structured field. The field is a fixed data block of 22,
 * 28, 32, 35 or 42 bytes followed by triplets, and only the Extension Font triplet is kept. The
 * reading constructor parses the triplets first, then decodes the data block by byte offset into
 * the public fields. It fills the optional groups only when the block is long enough to hold them.
 * internalToRawStructuredField reverses this: determineRequiredFixedDataSize picks the block
 * length from which optional fields and the triplet are set, the same offsets are written, and the
 * encoded triplet is appended after the data.
 */
package de.dorrevia.mtext.afpbox.foca.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.layout.UnitBase;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ExtensionFontTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A structured field for Font Control.
 *
 */
public final class FontControl extends AbstractParsedStructuredField {
	// Mandatory values.
	public FOCAPatternTechnologyIdentifier mPatternTechnologyIdentifier;
	/**
	 * Bit set taken from data byte 3 and tested against the FontUseFlags masks; e.g. 0x82 sets
	 * MICR_PRINTING and UNIFORM_CHARACTER_BOX.
	 */
	public int mFontUseFlags;
	public UnitBase mMetricUnitBaseX;
	public UnitBase mMetricUnitBaseY;
	public int mMetricUnitsPerUnitBaseX;
	public int mMetricUnitsPerUnitBaseY;
	public int mMaxCharacterBoxWidth;
	public int mMaxCharacterBoxHeight;
	public int mFNORepeatingGroupLength;
	public int mFNIRepeatingGroupLength;
	public FOCAPatternDataAlignment mPatternDataAlignment;
	/**
	 * Three-byte unsigned value at offsets 17 to 19, so it holds at most 0xFFFFFF.
	 */
	public int mRasterPatternDataCount;
	public int mFNPRepeatingGroupLength;
	public int mFNMRepeatingGroupLength;
	// Optional values which have to be there as group (a != null -> b != null ...)
	public UnitBase mShapeUnitBaseX;
	public UnitBase mShapeUnitBaseY;
	public Integer mShapeUnitsPerUnitBaseX;
	public Integer mShapeUnitsPerUnitBaseY;
	// More optional values.
	public Integer mOutlinePatternDataCount;
	// More optional values which have to be there as group (a != null -> b != null ...)
	public Integer mFNNRepeatingGroupLength;
	/**
	 * Read only from a 42-byte block, together with mFNNRepeatingGroupLength and mFNNIBMNameCount;
	 * a zero on the wire is held as null.
	 */
	public Integer mFNNDataCount;
	public Integer mFNNIBMNameCount;
	// Triplets.
	public ExtensionFontTriplet mExtensionFontTriplet;


	/**
	 * Empty instance for building a field in code. The pattern technology, both metric unit bases
	 * and the pattern data alignment must be set before conversion, because the writer reads their
	 * codes.
	 */
	public FontControl() {
		super(13870985);
	}

	/**
	 * Triplets are read before the data block, through the same repeatable accessor.
	 */
	public FontControl(StructuredFieldAccessor structuredFieldAccessor) throws IOException {
		super(13870985, structuredFieldAccessor);

		RepeatableSFAccessor repeatableSFAccessor = RepeatableSFAccessor.fromAccessor(
				structuredFieldAccessor);

		// Read triplets.
		try {
			ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(repeatableSFAccessor);

			for (AbstractParsedTriplet parsedTriplet : parsedTripletInfo.mTriplets) {
				if (parsedTriplet instanceof ExtensionFontTriplet) {
					mExtensionFontTriplet = (ExtensionFontTriplet) parsedTriplet;
				}
			}
		}
		catch (AFPException e) {
			// An AFPException passes through unchanged, so only other I/O failures are wrapped
			// with the field's name.
			throw e;
		}
		catch (IOException e) {
			throw new AFPDataException("Error reading Font Control.", e);
		}

		// Read data.
		InputStream dataInputStream = repeatableSFAccessor.getSegmentedDataAsStream();
		// 42 is the longest accepted length, so the buffer bounds the read; dataSize is the number
		// of bytes actually read into it.
		byte[] data = new byte[42];
		int dataSize = StreamUtil.readUntilDone(dataInputStream, data);

		// Only these five lengths pass. For example, a 30-byte block fails here even though its
		// first 28 bytes would decode.
		if ((dataSize != 22)
				&& (dataSize != 28)
				&& (dataSize != 32)
				&& (dataSize != 35)
				&& (dataSize != 42)) {
			throw new AFPDataException("Error reading Font Control: Invalid length.");
		}

		// Bytes 0 and 2 are not decoded; the codes at bytes 1 and 16 go through enum lookups that
		// declare AFPEnumException.
		mPatternTechnologyIdentifier = FOCAPatternTechnologyIdentifier.fromCode(
				ByteArrayUtil.getByte(data, 1));
		mFontUseFlags = ByteArrayUtil.getByte(data, 3);
		// Metric unit bases go through fromCodeAllowLogical, while the shape unit bases below use
		// plain fromCode.
		mMetricUnitBaseX = UnitBase.fromCodeAllowLogical(ByteArrayUtil.getByte(data, 4));
		mMetricUnitBaseY = UnitBase.fromCodeAllowLogical(ByteArrayUtil.getByte(data, 5));
		mMetricUnitsPerUnitBaseX = ByteArrayUtil.getWord(data, 6);
		mMetricUnitsPerUnitBaseY = ByteArrayUtil.getWord(data, 8);
		mMaxCharacterBoxWidth = ByteArrayUtil.getWord(data, 10);
		mMaxCharacterBoxHeight = ByteArrayUtil.getWord(data, 12);
		mFNORepeatingGroupLength = ByteArrayUtil.getByte(data, 14);
		mFNIRepeatingGroupLength = ByteArrayUtil.getByte(data, 15);
		mPatternDataAlignment = FOCAPatternDataAlignment.fromCode(ByteArrayUtil.getByte(data, 16));
		mRasterPatternDataCount = ByteArrayUtil.get3BytesUnsigned(data, 17);
		mFNPRepeatingGroupLength = ByteArrayUtil.getByte(data, 20);
		mFNMRepeatingGroupLength = ByteArrayUtil.getByte(data, 21);

		if (dataSize >= 28) {
			mShapeUnitBaseX = UnitBase.fromCode(ByteArrayUtil.getByte(data, 22));
			mShapeUnitBaseY = UnitBase.fromCode(ByteArrayUtil.getByte(data, 23));
			// A zero in either shape-units word is stored as null.
			mShapeUnitsPerUnitBaseX = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 24), 0,
					null);
			mShapeUnitsPerUnitBaseY = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 26), 0,
					null);
		}

		if (dataSize >= 32) {
			// For LASER_MATRIX the outline count stays null even when bytes 28 to 31 exist. Such a
			// field read at 32 bytes is therefore written back at 28 bytes unless FNN values or
			// the triplet force 42.
			if (mPatternTechnologyIdentifier != FOCAPatternTechnologyIdentifier.LASER_MATRIX) {
				mOutlinePatternDataCount = AFPSpecialValues.replace(ByteArrayUtil.getInt(data, 28),
						0, null);
			}
		}

		// Bytes 32 to 34 are never decoded, so a 35-byte block yields the same fields as a 32-byte
		// one.
		if (dataSize >= 42) {
			mFNNRepeatingGroupLength = AFPSpecialValues.replace(ByteArrayUtil.getByte(data, 35), 0,
					null);
			mFNNDataCount = AFPSpecialValues.replace(ByteArrayUtil.getInt(data, 36), 0, null);
			mFNNIBMNameCount = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 40), 0, null);
		}
	}

	/**
	 * Encodes the fields into a zeroed array of the chosen length. Bytes 2 and 32 to 34 are left
	 * at zero, and a 35-byte block is never produced.
	 */
	@Override
	protected StructuredField internalToRawStructuredField(TripletContext tripletContext)
			throws AFPException {
		// Define data size based on set data.
		int dataSize = determineRequiredFixedDataSize();

		// Write data.
		byte[] data = new byte[dataSize];
		// Byte 0 is always written as 1, although the reading constructor ignores it.
		ByteArrayUtil.setByte(data, 0, 1);
		ByteArrayUtil.setByte(data, 1, mPatternTechnologyIdentifier.mCode);
		ByteArrayUtil.setByte(data, 3, mFontUseFlags);
		ByteArrayUtil.setByte(data, 4, mMetricUnitBaseX.mCode);
		ByteArrayUtil.setByte(data, 5, mMetricUnitBaseY.mCode);
		ByteArrayUtil.setWord(data, 6, mMetricUnitsPerUnitBaseX);
		ByteArrayUtil.setWord(data, 8, mMetricUnitsPerUnitBaseY);
		ByteArrayUtil.setWord(data, 10, mMaxCharacterBoxWidth);
		ByteArrayUtil.setWord(data, 12, mMaxCharacterBoxHeight);
		ByteArrayUtil.setByte(data, 14, mFNORepeatingGroupLength);
		ByteArrayUtil.setByte(data, 15, mFNIRepeatingGroupLength);
		ByteArrayUtil.setByte(data, 16, mPatternDataAlignment.mCode);
		ByteArrayUtil.set3Bytes(data, 17, mRasterPatternDataCount);
		ByteArrayUtil.setByte(data, 20, mFNPRepeatingGroupLength);
		ByteArrayUtil.setByte(data, 21, mFNMRepeatingGroupLength);

		if (dataSize >= 28) {
			// Missing shape members fall back to TEN_INCHES or 0 so a partly set group still
			// encodes. For example, setting only mShapeUnitsPerUnitBaseX = 1000 writes TEN_INCHES
			// for both bases and 0 for Y.
			ByteArrayUtil.setByte(data, 22,
					AFPSpecialValues.replace(mShapeUnitBaseX, null, UnitBase.TEN_INCHES).mCode);
			ByteArrayUtil.setByte(data, 23,
					AFPSpecialValues.replace(mShapeUnitBaseY, null, UnitBase.TEN_INCHES).mCode);
			ByteArrayUtil.setWord(data, 24,
					AFPSpecialValues.replace(mShapeUnitsPerUnitBaseX, null, 0));
			ByteArrayUtil.setWord(data, 26,
					AFPSpecialValues.replace(mShapeUnitsPerUnitBaseY, null, 0));
		}

		// Also reached when only FNN values or the triplet force 42 bytes; a null outline count is
		// then written as 0.
		if (dataSize >= 32) {
			ByteArrayUtil.setDWord(data, 28,
					AFPSpecialValues.replace(mOutlinePatternDataCount, null, 0));
		}

		if (dataSize >= 42) {
			ByteArrayUtil.setByte(data, 35,
					AFPSpecialValues.replace(mFNNRepeatingGroupLength, null, 0));
			ByteArrayUtil.setDWord(data, 36, AFPSpecialValues.replace(mFNNDataCount, null, 0));
			ByteArrayUtil.setWord(data, 40, AFPSpecialValues.replace(mFNNIBMNameCount, null, 0));
		}

		// Write triplets.
		ByteArrayOutputStream rawTripletsBOS = new ByteArrayOutputStream();

		try (RawTripletWriter rawTripletWriter = new RawTripletWriter(rawTripletsBOS)) {
			// The triplet has no slot in the data block, yet its presence alone makes
			// determineRequiredFixedDataSize choose 42 bytes.
			if (mExtensionFontTriplet != null) {
				rawTripletWriter.write(mExtensionFontTriplet.toRawTriplet(tripletContext));
			}
		}
		catch (IOException e) {
			// A write failure into the in-memory buffer is reported as an illegal state rather
			// than as an AFPException.
			throw new IllegalStateException("Corrupted code.", e);
		}

		// The encoded triplets follow the fixed block directly.
		data = ByteArrayUtil.concat(data, rawTripletsBOS.toByteArray());

		// Write structured field.
		return new StructuredField(13870985, 0, null, data);
	}

	/**
	 * Picks the length from the highest group present: 22 by default, 28 for any shape member, 32
	 * for an outline count, and 42 for any FNN member or the Extension Font triplet. Later checks
	 * override earlier ones, so an outline count plus one FNN value yields 42.
	 */
	private int determineRequiredFixedDataSize() {
		int dataSize = 22;

		if (mShapeUnitBaseX != null || mShapeUnitBaseY != null || mShapeUnitsPerUnitBaseX != null
				|| mShapeUnitsPerUnitBaseY != null) {
			dataSize = 28;
		}

		if (mOutlinePatternDataCount != null) {
			dataSize = 32;
		}

		if (mFNNRepeatingGroupLength != null
				|| mFNNDataCount != null
				|| mFNNIBMNameCount != null
				|| mExtensionFontTriplet != null) {
			dataSize = 42;
		}

		return dataSize;
	}

	/**
	 * Mandatory fields always print, and unit values are shown as units-per-base followed by the
	 * base. Each optional group and the triplet print only when at least one member is non-null.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();

		builder.append(String.format(
				"Font Control "
						+ "[patternTechnologyIdentifier = %s, "
						+ "fontUseFlags = X'%02x', "
						+ "metricUnitX = 1/%s * %s, "
						+ "metricUnitY = 1/%s * %s, "
						+ "maxCharacterBoxWidth = %s, "
						+ "maxCharacterBoxHeight= %s, "
						+ "fnoRepeatingGroupLength = %s, "
						+ "fniRepeatingGroupLength = %s, "
						+ "patternDataAlignment = %s, "
						+ "rasterPatternDataCount = %s, "
						+ "fnpRepeatingGroupLength = %s, "
						+ "fnmRepeatingGroupLength = %s",
				mPatternTechnologyIdentifier, mFontUseFlags, mMetricUnitsPerUnitBaseX, mMetricUnitBaseX,
				mMetricUnitsPerUnitBaseY, mMetricUnitBaseY, mMaxCharacterBoxWidth,
				mMaxCharacterBoxHeight, mFNORepeatingGroupLength, mFNIRepeatingGroupLength,
				mPatternDataAlignment, mRasterPatternDataCount, mFNPRepeatingGroupLength,
				mFNMRepeatingGroupLength));

		if (mShapeUnitBaseX != null || mShapeUnitBaseY != null || mShapeUnitsPerUnitBaseX != null
				|| mShapeUnitsPerUnitBaseY != null) {
			builder.append(String.format(", shapeUnitX = 1/%s * %s, shapeUnitBaseY = 1/%s * %s",
					mShapeUnitsPerUnitBaseX, mShapeUnitBaseX, mShapeUnitsPerUnitBaseY, mShapeUnitBaseY));
		}

		if (mOutlinePatternDataCount != null) {
			builder.append(", outlinePatternDataCount = ");
			builder.append(mOutlinePatternDataCount);
		}

		// The three FNN members print together, showing null for any unset one.
		if (mFNNRepeatingGroupLength != null
				|| mFNNDataCount != null
				|| mFNNIBMNameCount != null) {
			builder.append(", fnnRepeatingGroupLength = ");
			builder.append(mFNNRepeatingGroupLength);
			builder.append(", fnnDataCount = ");
			builder.append(mFNNDataCount);
			builder.append(", fnnIBMNameCount = ");
			builder.append(mFNNIBMNameCount);
		}

		if (mExtensionFontTriplet != null) {
			builder.append(", extensionFontTriplet = ");
			builder.append(mExtensionFontTriplet);
		}

		builder.append("]");

		return builder.toString();
	}

	/**
	 * Pattern technology code at data offset 1. Each constant registers its code with EnumCodes
	 * when constructed, which lets fromCode look it up by code and class.
	 */
	public static enum FOCAPatternTechnologyIdentifier {
		LASER_MATRIX(0x05),
		CID_KEYED_FONT(0x1E),
		PFB(0x1F);

		public final int mCode;

		FOCAPatternTechnologyIdentifier(int code) {
			mCode = code;
			EnumCodes.register(mCode, this);
		}

		public static FOCAPatternTechnologyIdentifier fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, FOCAPatternTechnologyIdentifier.class);
		}

	}


	/**
	 * Masks for testing bits of mFontUseFlags; the private constructor prevents instances.
	 */
	public static class FontUseFlags {
		public static final int MICR_PRINTING = 0x80;
		public static final int EXTENSION_FONT = 0x40;
		public static final int UNIFORM_CHARACTER_BOX = 0x02;

		private FontUseFlags() {
		}
	}


	/**
	 * Alignment code at data offset 16, paired with a size of 1, 4 or 8. No constant is registered
	 * for code 0x01.
	 */
	public static enum FOCAPatternDataAlignment {
		ALIGNMENT_1(0x00, 1),
		ALIGNMENT_4(0x02, 4),
		ALIGNMENT_8(0x03, 8);

		public final int mCode;
		public final int mAlignmentSize;

		FOCAPatternDataAlignment(int code, int alignmentSize) {
			mCode = code;
			mAlignmentSize = alignmentSize;
			EnumCodes.register(mCode, this);
		}

		public static FOCAPatternDataAlignment fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, FOCAPatternDataAlignment.class);
		}

	}


}
