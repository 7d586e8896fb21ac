/*
 * Parses a PCL font header byte array into an immutable descriptor and derives the scale transform
 * needed to draw that font's glyphs in user space. fromFontHeaderData first reads the size word
 * and the format byte and validates them together. It then fills a Builder with public fields from
 * fixed byte offsets, reading offsets 64 and up only for resolution-specified bitmap and TrueType
 * scalable headers. Builder.build checks the required fields, validates the format and size again,
 * and calls the private constructor, which clones the additional-data array. equals and hashCode
 * cover every field, comparing floats by bit pattern and the trailing array by content.
 */
package de.dorrevia.mtext.pclbox.paint.fonts.descriptor;

import de.dorrevia.mtext.pclbox.exceptions.PCLAssortedException;
import de.dorrevia.mtext.pclbox.exceptions.PCLDataException;
import de.dorrevia.mtext.pclbox.exceptions.PCLException;
import de.dorrevia.mtext.pclbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.pclbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.pclbox.paint.fonts.symbolset.PCLSymbolSetID;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * Immutable representation of a PCL Font Header.
 *
 */
public class PCLFontDescriptor {

	/**
	 * Byte count declared in the header's first word; the builder accepts only 64 for PCL bitmap,
	 * 68 for resolution-specified bitmap and 72 or more for TrueType scalable.
	 */
	public final int mDescriptorSize;

	public final PCLFontHeaderFormat mHeaderFormat;
	public final PCLFontType mFontType;
	public final PCLFontStyle mStyle;
	public final int mBaselinePosition;
	public final int mCellWidth;
	public final int mCellHeight;
	public final PCLFontOrientation mOrientation;
	public final PCLFontSpacing mSpacing;
	public final PCLSymbolSetID mSymbolSet;
	/**
	 * Pitch and height are stored with a fractional part, so the parser adds a separate byte
	 * divided by 256; for example, word 10 and fraction byte 128 give 10.5.
	 */
	public final float mPitch;
	public final float mHeight;
	public final float mXHeight;
	public final int mWidthType;
	public final int mStrokeWeight;
	public final int mTypeface;
	public final int mSerifStyle;
	public final PCLFontQuality mQuality;
	public final PCLFontPlacement mPlacement;
	public final int mUnderlinePosition;
	public final int mUnderlineThickness;
	public final float mTextHeight;
	public final float mTextWidth;
	public final int mFirstCode;
	public final int mLastCode;
	public final float mCapHeight;
	public final long mFontNumber;
	public final String mFontName;

	// RESOLUTION_SPECIFIED_BITMAP:
	public final int mXResolution;
	/**
	 * Set only for resolution-specified bitmap headers and otherwise left at zero by the parser;
	 * getFontTransform divides by both values.
	 */
	public final int mYResolution;

	// TRUETYPE:
	public final int mScaleFactor;
	public final PCLFontScalingTechnology mFontScalingTechnology;
	/**
	 * Holds the bytes from offset 72 up to the descriptor size for TrueType headers; it is null
	 * for bitmap headers and for a TrueType descriptor of exactly 72 bytes.
	 */
	public final byte[] mAdditionalData;

	private PCLFontDescriptor(int descriptorSize, PCLFontHeaderFormat headerFormat, PCLFontType fontType,
			PCLFontStyle style, int baselinePosition, int cellWidth, int cellHeight, PCLFontOrientation orientation,
			PCLFontSpacing spacing, PCLSymbolSetID symbolSet, float pitch, float height, float xHeight, int widthType,
			int strokeWeight, int typeface, int serifStyle, PCLFontQuality quality, PCLFontPlacement placement,
			int underlinePosition, int underlineThickness, float textHeight, float textWidth, int firstCode,
			int lastCode, float capHeight, long fontNumber, String fontName, int xResolution, int yResolution,
			int scaleFactor, PCLFontScalingTechnology fontScalingTechnology, byte[] additionalData) {
		this.mDescriptorSize = descriptorSize;
		this.mHeaderFormat = headerFormat;
		this.mFontType = fontType;
		this.mStyle = style;
		this.mBaselinePosition = baselinePosition;
		this.mCellWidth = cellWidth;
		this.mCellHeight = cellHeight;
		this.mOrientation = orientation;
		this.mSpacing = spacing;
		this.mSymbolSet = symbolSet;
		this.mPitch = pitch;
		this.mHeight = height;
		this.mXHeight = xHeight;
		this.mWidthType = widthType;
		this.mStrokeWeight = strokeWeight;
		this.mTypeface = typeface;
		this.mSerifStyle = serifStyle;
		this.mQuality = quality;
		this.mPlacement = placement;
		this.mUnderlinePosition = underlinePosition;
		this.mUnderlineThickness = underlineThickness;
		this.mTextHeight = textHeight;
		this.mTextWidth = textWidth;
		this.mFirstCode = firstCode;
		this.mLastCode = lastCode;
		this.mCapHeight = capHeight;
		this.mFontNumber = fontNumber;
		this.mFontName = fontName;
		this.mXResolution = xResolution;
		this.mYResolution = yResolution;
		this.mScaleFactor = scaleFactor;
		this.mFontScalingTechnology = fontScalingTechnology;
		// Cloning means later writes to the caller's array cannot change this descriptor's
		// contents or its hash code.
		this.mAdditionalData = additionalData != null ? additionalData.clone() : null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = Objects.hash(mDescriptorSize, mHeaderFormat, mFontType, mStyle, mBaselinePosition, mCellWidth,
				mCellHeight, mOrientation, mSpacing, mSymbolSet, mPitch, mHeight, mXHeight, mWidthType, mStrokeWeight,
				mTypeface, mSerifStyle, mQuality, mPlacement, mUnderlinePosition, mUnderlineThickness, mTextHeight,
				mTextWidth, mFirstCode, mLastCode, mCapHeight, mFontNumber, mFontName, mXResolution, mYResolution,
				mScaleFactor, mFontScalingTechnology);
		// Arrays.hashCode hashes the array's contents, matching the Arrays.equals test in equals;
		// passing the array to Objects.hash would use its identity hash instead, so equal
		// descriptors could hash differently.
		result = prime * result + Arrays.hashCode(mAdditionalData);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		PCLFontDescriptor other = (PCLFontDescriptor) obj;
		return mDescriptorSize == other.mDescriptorSize
				&& mHeaderFormat == other.mHeaderFormat
				&& mFontType == other.mFontType
				&& Objects.equals(mStyle, other.mStyle)
				&& mBaselinePosition == other.mBaselinePosition
				&& mCellWidth == other.mCellWidth
				&& mCellHeight == other.mCellHeight
				&& mOrientation == other.mOrientation
				&& mSpacing == other.mSpacing
				&& Objects.equals(mSymbolSet, other.mSymbolSet)
				&& Float.floatToIntBits(mPitch) == Float.floatToIntBits(other.mPitch)
				&& Float.floatToIntBits(mHeight) == Float.floatToIntBits(other.mHeight)
				&& Float.floatToIntBits(mXHeight) == Float.floatToIntBits(other.mXHeight)
				&& mWidthType == other.mWidthType
				&& mStrokeWeight == other.mStrokeWeight
				&& mTypeface == other.mTypeface
				&& mSerifStyle == other.mSerifStyle
				&& mQuality == other.mQuality
				&& mPlacement == other.mPlacement
				&& mUnderlinePosition == other.mUnderlinePosition
				&& mUnderlineThickness == other.mUnderlineThickness
				&& Float.floatToIntBits(mTextHeight) == Float.floatToIntBits(other.mTextHeight)
				&& Float.floatToIntBits(mTextWidth) == Float.floatToIntBits(other.mTextWidth)
				&& mFirstCode == other.mFirstCode
				&& mLastCode == other.mLastCode
				&& Float.floatToIntBits(mCapHeight) == Float.floatToIntBits(other.mCapHeight)
				&& Objects.equals(mFontName, other.mFontName)
				&& mFontNumber == other.mFontNumber
				&& mXResolution == other.mXResolution
				&& mYResolution == other.mYResolution
				&& mScaleFactor == other.mScaleFactor
				&& mFontScalingTechnology == other.mFontScalingTechnology
				&& Arrays.equals(mAdditionalData, other.mAdditionalData);
	}

	@Override
	public String toString() {
		// Stroke weight and typeface are printed through the PCLFontWeights and PCLTypefaces
		// helpers rather than as raw numbers; the additional data is rendered as hex.
		return "PCLFontDescriptor [" + "\n    descriptorSize=" + mDescriptorSize + ",\n    headerFormat=" + mHeaderFormat + ",\n    fontType=" + mFontType
				+ ",\n    style=" + mStyle + ",\n    baselinePosition=" + mBaselinePosition + ",\n    cellWidth=" + mCellWidth + ",\n    cellHeight="
				+ mCellHeight + ",\n    orientation=" + mOrientation + ",\n    spacing=" + mSpacing + ",\n    symbolSet=" + mSymbolSet + ",\n    pitch="
				+ mPitch + ",\n    height=" + mHeight + ",\n    xHeight=" + mXHeight + ",\n    widthType=" + mWidthType + ",\n    strokeWeight="
				+ PCLFontWeights.toString(mStrokeWeight) + ",\n    typeface=" + PCLTypefaces.toString(mTypeface) + ",\n    serifStyle=" + mSerifStyle + ",\n    quality="
				+ mQuality + ",\n    placement=" + mPlacement + ",\n    underlinePosition=" + mUnderlinePosition + ",\n    underlineThickness="
				+ mUnderlineThickness + ",\n    textHeight=" + mTextHeight + ",\n    textWidth=" + mTextWidth + ",\n    firstCode="
				+ mFirstCode + ",\n    lastCode=" + mLastCode + ",\n    capHeight=" + mCapHeight + ",\n    fontNumber=" + mFontNumber
				+ ",\n    fontName=" + mFontName + ",\n    xResolution=" + mXResolution + ",\n    yResolution=" + mYResolution
				+ ",\n    scaleFactor=" + mScaleFactor + ",\n    fontScalingTechnology=" + mFontScalingTechnology + ",\n    additionalData="
				+ arrayToString(mAdditionalData) + "\n]";
	}

	/**
	 * Returns the text "null" for a missing array, so toString does not need its own null check.
	 */
	private static String arrayToString(byte[] bytes) {
		if (bytes == null)
			return "null";
		return "[" + HexDataUtil.bytesToHex(bytes, 32) + "]";
	}

	/**
	 * Returns a transformation matrix that is used to convert this font into the user space.
	 * @param pointSize The text size in the user space, ignored for bitmap fonts with a fixed size
	 * @return A transformation matrix
	 * @throws IOException If the header format is not supported
	 */
	public AffineTransform getFontTransform(float pointSize) throws IOException {
		// Each header format has its own scale, and no rotation is applied for any of them.
		switch (mHeaderFormat) {
			case RESOLUTION_SPECIFIED_BITMAP:
				// Divides 72 by the device resolution and then by 4; for example, 300 dpi gives 72
				// / 300 / 4 = 0.06, the same factor that PCL_BITMAP uses.
				return AffineTransform.getScaleInstance(72.0 / mXResolution / 4, 72.0 / mYResolution / 4);
			case PCL_BITMAP:
				return AffineTransform.getScaleInstance(0.06, 0.06);
			case TRUETYPE_SCALABLE:
				// Converts font units to the requested size; for example, size 12 with scale
				// factor 2048 gives about 0.00586, and the negative y term flips the glyph y axis.
				double scale = pointSize / mScaleFactor;
				return new AffineTransform(scale, 0, 0, -scale, 0, 0);
			// Both Intellifont formats end up here and throw.
			default:
				throw new PCLAssortedException("Not implemented yet.");
		}
	}

	/**
	 * Creates a PCLFontDescriptor from binary PCL header data.
	 * @param headerData The binary PCL header data.
	 * @return The created PCLFontDescriptor.
	 * @throws IOException on error
	 */
	public static PCLFontDescriptor fromFontHeaderData(byte[] headerData) throws IOException {
		// The common fields, ending with the 16-byte name at offset 48, span exactly 64 bytes, so
		// this check covers every fixed read below.
		if (headerData.length < 64)
			throw new PCLDataException(String.format("Header data size (%s) must be at least 64.", headerData.length));

		Builder builder = new Builder();

		builder.mDescriptorSize = ByteArrayUtil.getWord(headerData, 0);
		builder.mHeaderFormat = PCLFontHeaderFormat.fromCode(ByteArrayUtil.getByte(headerData, 2));
		// Runs before any further read, so a size that does not fit the format fails early;
		// unknown format codes have already failed inside fromCode.
		builder.validateHeaderFormatAndDescriptorSize();

		// Once the size has been validated, this check guarantees that the format-specific reads
		// at offsets 64 to 70 stay inside the array.
		if (headerData.length < builder.mDescriptorSize)
			throw new PCLDataException(String.format("Header data size (%s) must not be smaller than descriptor size (%s).", headerData.length, builder.mDescriptorSize));

		boolean isBitmapFont = builder.mHeaderFormat == PCLFontHeaderFormat.PCL_BITMAP
				|| builder.mHeaderFormat == PCLFontHeaderFormat.RESOLUTION_SPECIFIED_BITMAP;

		builder.mFontType = PCLFontType.fromCode(ByteArrayUtil.getByte(headerData, 3));
		// Combines offset 4 as the high byte with offset 23 as the low byte; for example, 0x01 and
		// 0x20 give 0x0120.
		builder.mStyle = new PCLFontStyle((ByteArrayUtil.getByte(headerData, 4) << 8) | ByteArrayUtil.getByte(headerData, 23));
		builder.mBaselinePosition = ByteArrayUtil.getShort(headerData, 6);
		builder.mCellWidth = ByteArrayUtil.getWord(headerData, 8);
		builder.mCellHeight = ByteArrayUtil.getWord(headerData, 10);
		builder.mOrientation = PCLFontOrientation.fromCode(ByteArrayUtil.getByte(headerData, 12));
		builder.mSpacing = PCLFontSpacing.fromCode(ByteArrayUtil.getByte(headerData, 13));
		builder.mSymbolSet = PCLSymbolSetID.fromDescriptorSymbolSetID(ByteArrayUtil.getWord(headerData, 14));
		builder.mPitch = ByteArrayUtil.getWord(headerData, 16) + ByteArrayUtil.getByte(headerData, 40) / 256f;
		builder.mHeight = ByteArrayUtil.getWord(headerData, 18) + ByteArrayUtil.getByte(headerData, 41) / 256f;
		builder.mXHeight = ByteArrayUtil.getWord(headerData, 20);
		// Width type, stroke weight and the single-byte underline position are read as raw Java
		// bytes, so they keep the signed range of -128 to 127.
		builder.mWidthType = headerData[22];
		builder.mStrokeWeight = headerData[24];
		// The byte at offset 26 becomes the high byte and the byte at offset 25 the low byte, the
		// reverse of their order in the array.
		builder.mTypeface = (ByteArrayUtil.getByte(headerData, 26) << 8) | ByteArrayUtil.getByte(headerData, 25);
		builder.mSerifStyle = ByteArrayUtil.getByte(headerData, 27);
		builder.mQuality = PCLFontQuality.fromCode(ByteArrayUtil.getByte(headerData, 28));
		builder.mPlacement = PCLFontPlacement.fromCode(ByteArrayUtil.getByte(headerData, 29));
		builder.mUnderlinePosition = headerData[30];
		builder.mUnderlineThickness = ByteArrayUtil.getByte(headerData, 31);
		builder.mTextHeight = ByteArrayUtil.getWord(headerData, 32);
		builder.mTextWidth = ByteArrayUtil.getWord(headerData, 34);
		builder.mFirstCode = ByteArrayUtil.getWord(headerData, 36);
		builder.mLastCode = ByteArrayUtil.getWord(headerData, 38);
		// For bitmap fonts, the stored word is a fraction of the height scaled by 65535; for
		// example, height 12 and word 32768 give about 6.0. Other formats keep the raw word.
		builder.mCapHeight = isBitmapFont
				? builder.mHeight * ByteArrayUtil.getWord(headerData, 42) / 65535f
				: ByteArrayUtil.getWord(headerData, 42);
		builder.mFontNumber = ByteArrayUtil.getDWord(headerData, 44);
		builder.mFontName = ByteArrayUtil.getASCII(headerData, 48, 16);

		// Only these two formats have fields beyond the common 64 bytes; PCL bitmap stops here.
		if (builder.mHeaderFormat == PCLFontHeaderFormat.RESOLUTION_SPECIFIED_BITMAP) {
			builder.mXResolution = ByteArrayUtil.getWord(headerData, 64);
			builder.mYResolution = ByteArrayUtil.getWord(headerData, 66);
		} else if (builder.mHeaderFormat == PCLFontHeaderFormat.TRUETYPE_SCALABLE) {
			builder.mScaleFactor = ByteArrayUtil.getWord(headerData, 64);
			// TrueType headers carry wider underline fields at offsets 66 and 68, which replace
			// the single-byte values read from offsets 30 and 31.
			builder.mUnderlinePosition = ByteArrayUtil.getShort(headerData, 66); // overwrites value set before
			builder.mUnderlineThickness = ByteArrayUtil.getWord(headerData, 68);  // overwrites value set before
			builder.mFontScalingTechnology = PCLFontScalingTechnology.fromCode(ByteArrayUtil.getByte(headerData, 70));
			// A 72-byte descriptor leaves no trailing bytes, so null is stored rather than an
			// empty array.
			builder.mAdditionalData = builder.mDescriptorSize > 72 ? Arrays.copyOfRange(headerData, 72, builder.mDescriptorSize) : null;
		}
		return builder.build();
	}

	/**
	 * Nothing assigned to these fields is checked until build, so callers may set them in any
	 * order.
	 */
	public static class Builder {
		public int mDescriptorSize;
		public PCLFontHeaderFormat mHeaderFormat;
		public PCLFontType mFontType;
		public PCLFontStyle mStyle;
		public int mBaselinePosition;
		public int mCellWidth;
		public int mCellHeight;
		public PCLFontOrientation mOrientation;
		public PCLFontSpacing mSpacing;
		public PCLSymbolSetID mSymbolSet;
		public float mPitch;
		public float mHeight;
		public float mXHeight;
		public int mWidthType;
		public int mStrokeWeight;
		public int mTypeface;
		public int mSerifStyle;
		public PCLFontQuality mQuality;
		public PCLFontPlacement mPlacement;
		public int mUnderlinePosition;
		public int mUnderlineThickness;
		public float mTextHeight;
		public float mTextWidth;
		public int mFirstCode;
		public int mLastCode;
		public float mCapHeight;
		public long mFontNumber;
		public String mFontName;
		public int mXResolution;
		public int mYResolution;
		public int mScaleFactor;
		public PCLFontScalingTechnology mFontScalingTechnology;
		public byte[] mAdditionalData;

		public Builder() {
		}

		/**
		 * The null check runs first, because switching on a null header format in the size check
		 * would throw a NullPointerException instead of the intended error.
		 */
		public PCLFontDescriptor build() throws PCLException {
			this.validateNulls();
			this.validateHeaderFormatAndDescriptorSize();
			return new PCLFontDescriptor(mDescriptorSize, mHeaderFormat, mFontType, mStyle, mBaselinePosition, mCellWidth, mCellHeight,
					mOrientation, mSpacing, mSymbolSet, mPitch, mHeight, mXHeight, mWidthType, mStrokeWeight, mTypeface, mSerifStyle, mQuality,
					mPlacement, mUnderlinePosition, mUnderlineThickness, mTextHeight, mTextWidth, mFirstCode, mLastCode, mCapHeight, mFontNumber,
					mFontName, mXResolution, mYResolution, mScaleFactor, mFontScalingTechnology, mAdditionalData);
		}

		/**
		 * Only three formats are accepted; the two Intellifont formats reach the default branch
		 * and are rejected.
		 */
		private void validateHeaderFormatAndDescriptorSize() throws PCLException {
			switch(mHeaderFormat) {
			case RESOLUTION_SPECIFIED_BITMAP:
				if (mDescriptorSize != 68)
					throw makeInvalidDescriptorSizeException(mHeaderFormat, "68", mDescriptorSize);
				break;
			case PCL_BITMAP:
				if (mDescriptorSize != 64)
					throw makeInvalidDescriptorSizeException(mHeaderFormat, "64", mDescriptorSize);
				break;
			case TRUETYPE_SCALABLE:
				if (mDescriptorSize < 72)
					throw makeInvalidDescriptorSizeException(mHeaderFormat, "at least 72", mDescriptorSize);
				break;
			default:
				throw new PCLAssortedException(String.format("Unsupported font header format: %s", mHeaderFormat));
			}
		}

		private void validateNulls() {
			boolean isBitmapFont = mHeaderFormat == PCLFontHeaderFormat.PCL_BITMAP
					|| mHeaderFormat == PCLFontHeaderFormat.RESOLUTION_SPECIFIED_BITMAP;
			// The scaling technology is required only for non-bitmap formats, because the parser
			// sets it only for TrueType headers.
			if (mHeaderFormat == null
					|| mFontType == null
					|| mStyle == null
					|| mOrientation == null
					|| mSpacing == null
					|| mSymbolSet == null
					|| mQuality == null
					|| mPlacement == null
					|| (!isBitmapFont && mFontScalingTechnology == null))
				throw new IllegalArgumentException("Null is not allowed here.");
		}

		/**
		 * It returns the exception rather than throwing it, so each call site writes throw and the
		 * compiler sees the case end there.
		 */
		private static PCLDataException makeInvalidDescriptorSizeException(PCLFontHeaderFormat headerFormat, String expectedSize, int actualSize) {
			return new PCLDataException(String.format("Font descriptor size must be %s for header format %s (actual size %s).", expectedSize, headerFormat, actualSize));
		}
	}
}
