/*
 * Models the 14-byte Data Object Font Descriptor triplet (ID 0x8B). It holds font flags, font
 * technology, vertical size, horizontal scale, character rotation and two encoding words. The
 * parsing constructor reads each field at a fixed offset. It rejects content whose rotation is
 * unknown, whose encoding environment or encoding ID is not the single accepted value, or whose
 * trailing reserved word is nonzero. makeRawTripletContent writes the same layout back. The
 * horizontal scale factor is 0 in the bytes and null in memory. The nested holders give the flag
 * bits and the accepted encoding values, and FontTechnology looks up its code through EnumCodes.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * Represents a Data Object Font Descriptor triplet.
 */
public final class DataObjectFontDescriptorTriplet extends AbstractParsedTriplet {
	/** Default: 0x00. */
	public int mDataObjectFontFlags = 0;

	/** Default: 0x20 */
	public FontTechnology mFontTechnology = FontTechnology.TRUE_TYPE_OR_OPEN_TYPE;

	public int mVerticalFontSize;

	/** Null if not present (stored as 0). */
	public Integer mHorizontalScaleFactor;

	/** Default: 0 */
	public AFPRotation mCharacterRotation = AFPRotation.ROTATION_0;

	/**
	 * Required.
	 *
	 * @see EncodingEnvironments
	 */
	public int mEncodingEnvironment;

	/**
	 * Required.
	 *
	 * @see EncodingIDs
	 */
	public int mEncodingID;

	/**
	 * Starts from the field defaults. mEncodingEnvironment and mEncodingID stay 0 until assigned,
	 * while the parsing constructor accepts only 3 and 1 for them.
	 */
	public DataObjectFontDescriptorTriplet() {
		super(0x8b);
	}

	/**
	 * Copies all seven fields one by one; the triplet ID is fixed at 0x8B rather than taken from
	 * the original.
	 */
	public DataObjectFontDescriptorTriplet(DataObjectFontDescriptorTriplet original) {
		super(0x8b);
		mDataObjectFontFlags = original.mDataObjectFontFlags;
		mFontTechnology = original.mFontTechnology;
		mVerticalFontSize = original.mVerticalFontSize;
		mHorizontalScaleFactor = original.mHorizontalScaleFactor;
		mCharacterRotation = original.mCharacterRotation;
		mEncodingEnvironment = original.mEncodingEnvironment;
		mEncodingID = original.mEncodingID;
	}

	/**
	 * Construct a new Triplet from a {@link RawTriplet}.
	 *
	 * @param rawTriplet
	 * 		Raw AFP triplet.
	 * @throws AFPException
	 * 		If the RawTriplet's content is illegal.
	 */
	public DataObjectFontDescriptorTriplet(RawTriplet rawTriplet) throws AFPException {
		super(0x8b, rawTriplet);
		int contentLength = rawTriplet.mContent.length;
		// The layout is two single bytes at offsets 0 and 1, then six words at offsets 2, 4, 6, 8,
		// 10 and 12, for 14 bytes.
		if (contentLength != 14) {
			throw new AFPDataException("Illegal Data Object Font Descriptor Triplet.");
		}
		mDataObjectFontFlags = ByteArrayUtil.getByte(rawTriplet.mContent, 0);
		// fromCode throws AFPEnumException for any code not registered by FontTechnology, so only
		// 0x20 is accepted here.
		mFontTechnology = FontTechnology.fromCode(ByteArrayUtil.getByte(rawTriplet.mContent, 1));
		mVerticalFontSize = ByteArrayUtil.getWord(rawTriplet.mContent, 2);
		// A stored scale of 0 becomes null, as the field comment states; for example, word 0x0064
		// gives 100 and word 0x0000 gives null.
		mHorizontalScaleFactor = AFPSpecialValues.replace(ByteArrayUtil.getWord(rawTriplet.mContent, 4), 0, null);
		int rawRotation = ByteArrayUtil.getWord(rawTriplet.mContent, 6);
		mCharacterRotation = AFPRotation.fromRaw(rawRotation);
		// fromRaw signals an unknown rotation word by returning null, and this check turns that
		// into an exception that shows the raw value in hex.
		if (mCharacterRotation == null) {
			throw new AFPDataException(String.format(
					"Illegal Data Object Font Descriptor Triplet: Unknown character rotation (%s)",
					FormatUtil.formatHex4Digit(rawRotation)));
		}
		mEncodingEnvironment = ByteArrayUtil.getWord(rawTriplet.mContent, 8);
		// Only encoding environment 3 is accepted.
		if (mEncodingEnvironment != EncodingEnvironments.MICROSOFT) {
			throw new AFPDataException(String.format(
					"Illegal Data Object Font Descriptor Triplet: Unknown encoding environment (%s)",
					FormatUtil.formatHex4Digit(mEncodingEnvironment)));
		}
		mEncodingID = ByteArrayUtil.getWord(rawTriplet.mContent, 10);
		// Only encoding ID 1 is accepted.
		if (mEncodingID != EncodingIDs.UNICODE) {
			throw new AFPDataException(String.format(
					"Illegal Data Object Font Descriptor Triplet: Unknown encoding ID (%s)",
					FormatUtil.formatHex4Digit(mEncodingID)));
		}
		// The last word, bytes 12 and 13, is reserved and must be zero.
		if (ByteArrayUtil.getWord(rawTriplet.mContent, 12) != 0) {
			throw new AFPDataException("Illegal Data Object Font Descriptor Triplet: Reserved bytes should be zero.");
		}
	}

	@Override
	public byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		byte[] content = new byte[14];
		ByteArrayUtil.setByte(content, 0, mDataObjectFontFlags);
		ByteArrayUtil.setByte(content, 1, mFontTechnology.mCode);
		ByteArrayUtil.setWord(content, 2, mVerticalFontSize);
		// A null scale factor is written as 0, the reverse of the mapping in the parsing
		// constructor.
		ByteArrayUtil.setWord(content, 4, AFPSpecialValues.replace(mHorizontalScaleFactor, null, 0));
		ByteArrayUtil.setWord(content, 6, mCharacterRotation.toRaw());
		ByteArrayUtil.setWord(content, 8, mEncodingEnvironment);
		ByteArrayUtil.setWord(content, 10, mEncodingID);
		// Bytes 12 and 13 are never set, so they stay zero from the array allocation, which
		// matches the reserved-word check in parsing.
		return content;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// The hash mixes the same fields that equals compares, so equal triplets produce equal
		// hashes.
		result = prime * result + Objects.hashCode(mCharacterRotation);
		result = prime * result + mDataObjectFontFlags;
		result = prime * result + mEncodingEnvironment;
		result = prime * result + mEncodingID;
		result = prime * result + Objects.hashCode(mFontTechnology);
		result = prime * result + Objects.hashCode(mHorizontalScaleFactor);
		result = prime * result + mVerticalFontSize;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!super.equals(obj) || getClass() != obj.getClass()) {
			return false;
		}

		DataObjectFontDescriptorTriplet other = (DataObjectFontDescriptorTriplet)obj;
		return mDataObjectFontFlags == other.mDataObjectFontFlags
				&& mFontTechnology == other.mFontTechnology
				&& mVerticalFontSize == other.mVerticalFontSize
				&& Objects.equals(mHorizontalScaleFactor, other.mHorizontalScaleFactor)
				&& Objects.equals(mCharacterRotation, other.mCharacterRotation)
				&& mEncodingEnvironment == other.mEncodingEnvironment && mEncodingID == other.mEncodingID;
	}

	/**
	 * Data Object Font Flags bit mask.
	 */
	public static class DataObjectFontFlags {
		/**
		 * These are single bits that can be combined with OR; for example, 0xC0 sets both
		 * MICR_PRINT and LOCATION_PRINT_FILE_RESOURCE_GROUP.
		 */
		public static final int MICR_PRINT = 0x80;
		public static final int LOCATION_PRINT_FILE_RESOURCE_GROUP = 0x40;

		private DataObjectFontFlags() {
		}
	}

	public static class EncodingIDs {
		public static int UNICODE = 1;

		private EncodingIDs() {
		}
	}

	/**
	 * Encoding Environment Types.
	 */
	public static class EncodingEnvironments {
		/**
		 * Microsoft Encoding
		 */
		public static int MICROSOFT = 3;

		private EncodingEnvironments() {
		}
	}

	/**
	 * Font Technology.
	 */
	public enum FontTechnology {
		TRUE_TYPE_OR_OPEN_TYPE(0x20);

		public final int mCode;

		FontTechnology(int code) {
			mCode = code;
			// Each constant registers itself with EnumCodes while the enum class initializes, so
			// fromCode can later find it by its code.
			EnumCodes.register(mCode, this);
		}

		public static FontTechnology fromCode(int code) throws AFPEnumException {
			return EnumCodes.getEnumInstance(code, FontTechnology.class);
		}
	}

	@Override
	public String toString() {
		// Flags are shown as two hex digits and the encoding words as four, matching the widths
		// they have in the raw content.
		return "Data Object Font Descriptor Triplet [" + "dataObjectFontFlags="
				+ FormatUtil.formatHex2Digit(mDataObjectFontFlags) + ", fontTechnology=" + mFontTechnology
				+ ", verticalFontSize=" + mVerticalFontSize + ", horizontalScaleFactor=" + mHorizontalScaleFactor
				+ ", characterRotation=" + mCharacterRotation + ", encodingEnvironment="
				+ FormatUtil.formatHex4Digit(mEncodingEnvironment) + ", encodingID="
				+ FormatUtil.formatHex4Digit(mEncodingID) + "]";
	}
}
