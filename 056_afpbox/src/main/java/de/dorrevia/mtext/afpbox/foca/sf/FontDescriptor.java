/*
 * Parses and rebuilds the Font Descriptor structured field. The field is an 80-byte fixed data
 * block followed by triplets, and only the FQN triplets naming the font family or the typeface are
 * kept. The reading constructor reads the triplets first, then decodes the block by byte offset,
 * holding zero size and identifier words as null. internalToRawStructuredField writes the same
 * offsets into a zeroed 80-byte array, writes null back as zero, and appends one FQN triplet for
 * each non-null name. The typeface description uses the charset of the triplet context in both
 * directions.
 */
package de.dorrevia.mtext.afpbox.foca.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.RepeatableSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FQNTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.FontDescriptorSpecificationTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;
import de.dorrevia.mtext.afpbox.triplets.sf.ParsedTripletInfo;
import de.dorrevia.mtext.afpbox.triplets.sf.SFTripletUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A structured field for Font Descriptor.
 *
 */
public final class FontDescriptor extends AbstractParsedStructuredField {
	// Mandatory values.
	public String mTypefaceDescription;
	/**
	 * Weight and width classes reuse the enums of FontDescriptorSpecificationTriplet and are read
	 * from bytes 32 and 33.
	 */
	public FontDescriptorSpecificationTriplet.FontWeightClass mWeightClass;
	public FontDescriptorSpecificationTriplet.FontWidthClass mWidthClass;
	/**
	 * The six size fields are two-byte words at offsets 34 to 45; a zero on the wire is held as
	 * null.
	 */
	public Integer mMaxVerticalSize;
	public Integer mNominalVerticalSize;
	public Integer mMinVerticalSize;
	public Integer mMaxHorizontalSize;
	public Integer mNominalHorizontalSize;
	public Integer mMinHorizontalSize;
	/**
	 * Three unsigned bytes at offsets 46 to 48.
	 */
	public int mISOFontTypeDesignClassification;
	/**
	 * Word at offset 64, tested against the FontDesignFlags masks; e.g. 0x8800 means ITALIC and
	 * OVERSTRUCK.
	 */
	public int mDesignFlags;
	/**
	 * GCSGID and FGID are the last two words of the block, at offsets 76 and 78.
	 */
	public Integer mGCSGID;
	public Integer mFGID;
	// Optional values.
	/** Read from and written as an FQN triplet. */
	public String mFamilyName;
	/** Read from and written as an FQN triplet. */
	public String mTypefaceName;


	/**
	 * Empty instance for building a field in code. mWeightClass and mWidthClass must be set before
	 * conversion, because the writer reads their codes.
	 */
	public FontDescriptor() {
		super(13870729);
	}

	public FontDescriptor(StructuredFieldAccessor structuredFieldAccessor) throws IOException {
		super(13870729, structuredFieldAccessor);

		// Read triplets.
		RepeatableSFAccessor repeatableSFAccessor = RepeatableSFAccessor.fromAccessor(
				structuredFieldAccessor);

		ParsedTripletInfo parsedTripletInfo = SFTripletUtil.readAndParse(repeatableSFAccessor);

		// If several FQN triplets of one type occur, the last one wins; FQN triplets of any other
		// type are ignored.
		for (AbstractParsedTriplet parsedTriplet : parsedTripletInfo.mTriplets) {
			if (parsedTriplet instanceof FQNTriplet) {
				FQNTriplet fqnTriplet = (FQNTriplet) parsedTriplet;

				if (fqnTriplet.mFQNType == FQNTriplet.FQNType.FONT_FAMILY_NAME) {
					mFamilyName = fqnTriplet.mValue.getName();
				}
				else if (fqnTriplet.mFQNType == FQNTriplet.FQNType.FONT_TYPEFACE_NAME) {
					mTypefaceName = fqnTriplet.mValue.getName();
				}
			}
		}

		// Read data.
		InputStream dataInputStream = repeatableSFAccessor.getSegmentedDataAsStream();
		// The buffer size equals the only valid length, so reading exactly 80 bytes is the sole
		// accepted case and any shorter block is rejected.
		byte[] data = new byte[80];
		int dataSize = StreamUtil.readUntilDone(dataInputStream, data);

		if (dataSize != 80) {
			throw new AFPDataException("Error reading Font Descriptor: Invalid length.");
		}

		TripletContext tripletContext = structuredFieldAccessor.getTripletContext();

		// The 32-byte padded string is decoded with the charset of the accessor's triplet context.
		mTypefaceDescription = ByteArrayUtil.getPaddedString(data, 0, 32, tripletContext.mCharset);
		mWeightClass = FontDescriptorSpecificationTriplet.FontWeightClass.fromCode(
				ByteArrayUtil.getByte(data, 32));
		mWidthClass = FontDescriptorSpecificationTriplet.FontWidthClass.fromCode(
				ByteArrayUtil.getByte(data, 33));
		mMaxVerticalSize = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 34), 0, null);
		mNominalVerticalSize = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 36), 0, null);
		mMinVerticalSize = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 38), 0, null);
		mMaxHorizontalSize = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 40), 0, null);
		mNominalHorizontalSize = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 42), 0, null);
		mMinHorizontalSize = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 44), 0, null);
		// Bytes 49 to 63 and 66 to 75 are not decoded and are written back as zeros.
		mISOFontTypeDesignClassification = ByteArrayUtil.get3BytesUnsigned(data, 46);
		mDesignFlags = ByteArrayUtil.getWord(data, 64);
		mGCSGID = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 76), 0, null);
		mFGID = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 78), 0, null);
	}

	/**
	 * Builds the 80-byte block and then appends the FQN triplets, writing the family name before
	 * the typeface name.
	 */
	@Override
	protected StructuredField internalToRawStructuredField(TripletContext tripletContext)
			throws AFPException {
		// Write data.
		byte[] data = new byte[80];
		// Uses the caller's triplet context charset, which need not be the one used when the field
		// was read.
		ByteArrayUtil.setPaddedString(data, 0, 32, tripletContext.mCharset, mTypefaceDescription);
		ByteArrayUtil.setByte(data, 32, mWeightClass.mCode);
		ByteArrayUtil.setByte(data, 33, mWidthClass.mCode);
		// Null sizes are written as 0, the inverse of the mapping applied when reading.
		ByteArrayUtil.setWord(data, 34, AFPSpecialValues.replace(mMaxVerticalSize, null, 0));
		ByteArrayUtil.setWord(data, 36, AFPSpecialValues.replace(mNominalVerticalSize, null, 0));
		ByteArrayUtil.setWord(data, 38, AFPSpecialValues.replace(mMinVerticalSize, null, 0));
		ByteArrayUtil.setWord(data, 40, AFPSpecialValues.replace(mMaxHorizontalSize, null, 0));
		ByteArrayUtil.setWord(data, 42, AFPSpecialValues.replace(mNominalHorizontalSize, null, 0));
		ByteArrayUtil.setWord(data, 44, AFPSpecialValues.replace(mMinHorizontalSize, null, 0));
		ByteArrayUtil.set3Bytes(data, 46, mISOFontTypeDesignClassification);
		ByteArrayUtil.setWord(data, 64, mDesignFlags);
		ByteArrayUtil.setWord(data, 76, AFPSpecialValues.replace(mGCSGID, null, 0));
		ByteArrayUtil.setWord(data, 78, AFPSpecialValues.replace(mFGID, null, 0));

		// Write triplets.
		ByteArrayOutputStream rawTripletsBOS = new ByteArrayOutputStream();

		try (RawTripletWriter rawTripletWriter = new RawTripletWriter(rawTripletsBOS)) {
			if (mFamilyName != null) {
				FQNTriplet fqnTriplet = new FQNTriplet(FQNTriplet.FQNType.FONT_FAMILY_NAME,
						FQNTriplet.FQNValue.newCharacterString(mFamilyName));
				rawTripletWriter.write(fqnTriplet.toRawTriplet(tripletContext));
			}

			if (mTypefaceName != null) {
				FQNTriplet fqnTriplet = new FQNTriplet(FQNTriplet.FQNType.FONT_TYPEFACE_NAME,
						FQNTriplet.FQNValue.newCharacterString(mTypefaceName));
				rawTripletWriter.write(fqnTriplet.toRawTriplet(tripletContext));
			}
		}
		catch (IOException e) {
			// A write failure into the in-memory buffer is reported as an illegal state rather
			// than as an AFPException.
			throw new IllegalStateException("Corrupted code.", e);
		}

		data = ByteArrayUtil.concat(data, rawTripletsBOS.toByteArray());

		// Write structured field.
		return new StructuredField(13870729, 0, null, data);
	}

	/**
	 * Design flags print as four hex digits, the ISO classification prints as a decimal integer,
	 * and GCSGID and FGID go through formatHex4Digit.
	 */
	@Override
	public String toString() {
		return String.format("Font Descriptor "
				+ "[typefaceDescription = %s, "
				+ "weightClass = %s, "
				+ "widthClass = %s, "
				+ "maxVerticalSize = %s, "
				+ "nominalVerticalSize = %s, "
				+ "minVerticalSize = %s, "
				+ "maxHorizontalSize = %s, "
				+ "nominalHorizontalSize = %s, "
				+ "minHorizontalSize = %s, "
				+ "isoFontTypeDesignClassification = %s, "
				+ "designFlags = X'%04x', "
				+ "GCSGID = %s, "
				+ "FGID = %s, "
				+ "familyName = %s, "
				+ "typefaceName = %s]",

				FormatUtil.formatString(mTypefaceDescription),
				mWeightClass,
				mWidthClass,
				mMaxVerticalSize,
				mNominalVerticalSize,
				mMinVerticalSize,
				mMaxHorizontalSize,
				mNominalHorizontalSize,
				mMinHorizontalSize,
				mISOFontTypeDesignClassification,
				mDesignFlags,
				FormatUtil.formatHex4Digit(mGCSGID),
				FormatUtil.formatHex4Digit(mFGID),
				FormatUtil.formatString(mFamilyName),
				FormatUtil.formatString(mTypefaceName)
				);
	}


	/**
	 * Masks for testing bits of mDesignFlags; the private constructor prevents instances.
	 */
	public static class FontDesignFlags {
		public static final int ITALIC = 0x8000;
		public static final int UNDERSCORED = 0x4000;
		public static final int HOLLOW = 0x1000;
		public static final int OVERSTRUCK = 0x0800;

		private FontDesignFlags() {
		}
	}


}
