/*
 * Decodes and holds the fields of a PCL font header. fromFontHeaderData reads fixed byte offsets
 * from a raw header into a Builder. build() then checks that the required fields are non-null and
 * that the descriptor size matches the header format, and only then copies everything into an
 * immutable PCLFontDescriptor. Which extra fields get filled depends on the header format: the
 * resolution-specified bitmap adds X/Y resolution, and TrueType scalable adds the scale factor,
 * underline metrics, scaling technology and trailing bytes. getFontTransform later uses those
 * format-specific fields to scale glyphs for a point size.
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
 * Description of a single font as found in a font header resource.
 */
public class PCLFontDescriptor
{
    // This class is immutable.
    //
    public final int mDescriptorSize;
    /**
     * Decides which format-specific fields below carry data; it is also the value that
     * getFontTransform and the size validation switch on.
     */
    public final PCLFontHeaderFormat mHeaderFormat;
    public final PCLFontType mFontType;
    public final PCLFontStyle mStyle;
    public final int mBaselinePosition;
    public final int mCellWidth;
    public final int mCellHeight;
    public final PCLFontOrientation mOrientation;
    public final PCLFontSpacing mSpacing;
    /**
     * Built from the descriptor's word at offset 14 by PCLSymbolSetID.fromDescriptorSymbolSetID,
     * not taken as a raw number.
     */
    public final PCLSymbolSetID mSymbolSet;
    /**
     * Whole part from the word at offset 16 plus a 1/256 fraction from the byte at offset 40;
     * mHeight combines offsets 18 and 41 the same way.
     */
    public final float mPitch;
    public final float mHeight;
    public final float mXHeight;
    /**
     * Unlike most int fields, taken straight from the Java byte array, so it is sign-extended to
     * the range -128..127; mStrokeWeight and the initial mUnderlinePosition are read the same way.
     */
    public final int mWidthType;
    public final int mStrokeWeight;
    public final int mTypeface;
    public final int mSerifStyle;
    public final PCLFontQuality mQuality;
    public final PCLFontPlacement mPlacement;
    /**
     * For TrueType headers, fromFontHeaderData replaces the values read at offsets 30/31 with the
     * values at offsets 66/68 for this field and the next one.
     */
    public final int mUnderlinePosition;
    public final int mUnderlineThickness;
    public final float mTextHeight;
    public final float mTextWidth;
    public final int mFirstCode;
    public final int mLastCode;
    /**
     * For the two bitmap formats this is derived from mHeight; for other formats it is the raw
     * word at offset 42.
     */
    public final float mCapHeight;
    /**
     * Held as a long so the full double word read from offset 44 fits without sign problems.
     */
    public final long mFontNumber;
    public final String mFontName;
    /**
     * Filled only for RESOLUTION_SPECIFIED_BITMAP headers and otherwise left at 0;
     * getFontTransform divides by both resolution fields in that case alone.
     */
    public final int mXResolution;
    public final int mYResolution;
    /**
     * Filled only for TRUETYPE_SCALABLE headers and otherwise 0; it is the divisor of the point
     * size in getFontTransform.
     */
    public final int mScaleFactor;
    public final PCLFontScalingTechnology mFontScalingTechnology;
    /**
     * Bytes from offset 72 up to the descriptor size for TrueType headers, or null when there are
     * none; the field itself is a public array.
     */
    public final byte[] mAdditionalData;

    private PCLFontDescriptor(int descriptorSize, PCLFontHeaderFormat headerFormat, PCLFontType fontType,
            PCLFontStyle style, int baselinePosition, int cellWidth, int cellHeight,
            PCLFontOrientation orientation, PCLFontSpacing spacing, PCLSymbolSetID symbolSet,
            float pitch, float height, float xHeight, int widthType, int strokeWeight,
            int typeface, int serifStyle, PCLFontQuality quality, PCLFontPlacement placement,
            int underlinePosition, int underlineThickness, float textHeight, float textWidth,
            int firstCode, int lastCode, float capHeight, long fontNumber, String fontName,
            int xResolution, int yResolution, int scaleFactor,
            PCLFontScalingTechnology fontScalingTechnology, byte[] additionalData)
    {
        mDescriptorSize = descriptorSize;
        mHeaderFormat = headerFormat;
        mFontType = fontType;
        mStyle = style;
        mBaselinePosition = baselinePosition;
        mCellWidth = cellWidth;
        mCellHeight = cellHeight;
        mOrientation = orientation;
        mSpacing = spacing;
        mSymbolSet = symbolSet;
        mPitch = pitch;
        mHeight = height;
        mXHeight = xHeight;
        mWidthType = widthType;
        mStrokeWeight = strokeWeight;
        mTypeface = typeface;
        mSerifStyle = serifStyle;
        mQuality = quality;
        mPlacement = placement;
        mUnderlinePosition = underlinePosition;
        mUnderlineThickness = underlineThickness;
        mTextHeight = textHeight;
        mTextWidth = textWidth;
        mFirstCode = firstCode;
        mLastCode = lastCode;
        mCapHeight = capHeight;
        mFontNumber = fontNumber;
        mFontName = fontName;
        mXResolution = xResolution;
        mYResolution = yResolution;
        mScaleFactor = scaleFactor;
        mFontScalingTechnology = fontScalingTechnology;
        // The incoming array is cloned, so later writes to the Builder's array do not reach this
        // descriptor.
        mAdditionalData = (additionalData != null ? (byte[])additionalData.clone() : null);
    }

    @Override
    public int hashCode()
    {
        // Objects.hash would hash an array by identity, so the byte array is hashed by content
        // separately and mixed in with the factor 31, matching the Arrays.equals check in equals.
        return (Objects.hash(mDescriptorSize, mHeaderFormat, mFontType, mStyle, mBaselinePosition, mCellWidth, mCellHeight,
                mOrientation, mSpacing, mSymbolSet, mPitch, mHeight, mXHeight, mWidthType, mStrokeWeight, mTypeface,
                mSerifStyle, mQuality, mPlacement, mUnderlinePosition, mUnderlineThickness, mTextHeight, mTextWidth,
                mFirstCode, mLastCode, mCapHeight, mFontNumber, mFontName, mXResolution, mYResolution, mScaleFactor,
                mFontScalingTechnology
        )*31 + Arrays.hashCode(mAdditionalData));
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        PCLFontDescriptor test = (PCLFontDescriptor) obj;
        // Floats are compared through floatToIntBits, which matches how boxed Float values hash,
        // so NaN equals NaN and 0.0f differs from -0.0f. Enum-like fields use ==, the
        // object-valued fields use Objects.equals, and the trailing bytes are compared by content.
        return (mDescriptorSize == test.mDescriptorSize
                && mHeaderFormat == test.mHeaderFormat
                && mFontType == test.mFontType
                && Objects.equals(mStyle, test.mStyle)
                && mBaselinePosition == test.mBaselinePosition
                && mCellWidth == test.mCellWidth
                && mCellHeight == test.mCellHeight
                && mOrientation == test.mOrientation
                && mSpacing == test.mSpacing
                && Objects.equals(mSymbolSet, test.mSymbolSet)
                && Float.floatToIntBits(mPitch) == Float.floatToIntBits(test.mPitch)
                && Float.floatToIntBits(mHeight) == Float.floatToIntBits(test.mHeight)
                && Float.floatToIntBits(mXHeight) == Float.floatToIntBits(test.mXHeight)
                && mWidthType == test.mWidthType
                && mStrokeWeight == test.mStrokeWeight
                && mTypeface == test.mTypeface
                && mSerifStyle == test.mSerifStyle
                && mQuality == test.mQuality
                && mPlacement == test.mPlacement
                && mUnderlinePosition == test.mUnderlinePosition
                && mUnderlineThickness == test.mUnderlineThickness
                && Float.floatToIntBits(mTextHeight) == Float.floatToIntBits(test.mTextHeight)
                && Float.floatToIntBits(mTextWidth) == Float.floatToIntBits(test.mTextWidth)
                && mFirstCode == test.mFirstCode
                && mLastCode == test.mLastCode
                && Float.floatToIntBits(mCapHeight) == Float.floatToIntBits(test.mCapHeight)
                && Objects.equals(mFontName, test.mFontName)
                && mFontNumber == test.mFontNumber
                && mXResolution == test.mXResolution
                && mYResolution == test.mYResolution
                && mScaleFactor == test.mScaleFactor
                && mFontScalingTechnology == test.mFontScalingTechnology
                && Arrays.equals(mAdditionalData, test.mAdditionalData));
    }

    @Override
    public String toString()
    {
        // Stroke weight and typeface go through PCLFontWeights and PCLTypefaces so they print as
        // formatted text; every other field prints its own value.
        return "PCLFontDescriptor [\n"
                +"    descriptorSize=" + mDescriptorSize + ",\n"
                +"    headerFormat=" + mHeaderFormat + ",\n"
                +"    fontType=" + mFontType + ",\n"
                +"    style=" + mStyle + ",\n"
                +"    baselinePosition=" + mBaselinePosition + ",\n"
                +"    cellWidth=" + mCellWidth + ",\n"
                +"    cellHeight=" + mCellHeight + ",\n"
                +"    orientation=" + mOrientation + ",\n"
                +"    spacing=" + mSpacing + ",\n"
                +"    symbolSet=" + mSymbolSet + ",\n"
                +"    pitch=" + mPitch + ",\n"
                +"    height=" + mHeight + ",\n"
                +"    xHeight=" + mXHeight + ",\n"
                +"    widthType=" + mWidthType + ",\n"
                +"    strokeWeight=" + PCLFontWeights.toString(mStrokeWeight) + ",\n"
                +"    typeface=" + PCLTypefaces.toString(mTypeface) + ",\n"
                +"    serifStyle=" + mSerifStyle + ",\n"
                +"    quality=" + mQuality + ",\n"
                +"    placement=" + mPlacement + ",\n"
                +"    underlinePosition=" + mUnderlinePosition + ",\n"
                +"    underlineThickness=" + mUnderlineThickness + ",\n"
                +"    textHeight=" + mTextHeight + ",\n"
                +"    textWidth=" + mTextWidth + ",\n"
                +"    firstCode=" + mFirstCode + ",\n"
                +"    lastCode=" + mLastCode + ",\n"
                +"    capHeight=" + mCapHeight + ",\n"
                +"    fontNumber=" + mFontNumber + ",\n"
                +"    fontName=" + mFontName + ",\n"
                +"    xResolution=" + mXResolution + ",\n"
                +"    yResolution=" + mYResolution + ",\n"
                +"    scaleFactor=" + mScaleFactor + ",\n"
                +"    fontScalingTechnology=" + mFontScalingTechnology + ",\n"
                +"    additionalData=" + arrayToString(mAdditionalData) + "\n"
                +"]";
    }

    /**
     * Returns the literal text "null" for a missing array; otherwise it hands the whole array to
     * HexDataUtil.bytesToHex with 32 as the second argument and wraps the result in brackets.
     */
    private static String arrayToString(byte[] data)
    {
        if (data == null)
            return "null";
        else
            return "[" + HexDataUtil.bytesToHex(data, 32) + "]";
    }


    /**
     * Gets a transformation (intended for drawing on a AWT graphics device) to transform a font glyph
     * so that it has the correct size of the font at the given point size.<br/>
     * Painting of the unscaled glyphs has to be done with a initially (before each new
     * text run) Y-mirrored Graphics2D.
     */
    public AffineTransform getFontTransform(float pointSize) throws IOException
    {
        // Any header format other than these three cases throws PCLAssortedException, so a caller
        // cannot get a transform for an unhandled format.
        switch (mHeaderFormat)
        {
        case PCL_BITMAP:
            // A fixed scale that ignores pointSize and the font's own fields.
            return AffineTransform.getScaleInstance(0.06, 0.06);

        case TRUETYPE_SCALABLE:
            // Float division, for example pointSize 12 with scale factor 2048 gives about 0.00586;
            // a zero scale factor gives an infinite ratio, not an exception.
            final double transformRatio = pointSize / mScaleFactor;
            // Negative Y scale flips the glyph vertically, while the two bitmap cases do not
            // negate Y.
            return new AffineTransform(transformRatio, 0.0, 0.0, -transformRatio, 0.0, 0.0);

        case RESOLUTION_SPECIFIED_BITMAP:
            // Double arithmetic scaled by 72 over the resolution and then by 1/4, for example
            // 72.0/300/4.0 = 0.06 per axis; X and Y are scaled separately, so unequal resolutions
            // give a non-uniform scale.
            return AffineTransform.getScaleInstance(72.0/mXResolution/4.0, 72.0/mYResolution/4.0);

        default:
            throw new PCLAssortedException("Not implemented yet.");
        }
    }

    public static PCLFontDescriptor fromFontHeaderData(byte[] headerData) throws IOException
    {
        // All formats read offsets up to 63 (the 16-byte font name at offset 48), so 64 bytes are
        // needed before any field is touched.
        if (headerData.length < 64)
            throw new PCLDataException(String.format("Header data size (%s) must be at least 64.", headerData.length));

        final Builder builder = new Builder();
        // Size and format are read first and checked against each other before the full length
        // check; with a valid size, the later reads at offsets 64..71 stay inside the array.
        builder.mDescriptorSize = ByteArrayUtil.getWord(headerData, 0);
        builder.mHeaderFormat = PCLFontHeaderFormat.fromCode(ByteArrayUtil.getByte(headerData, 2));
        builder.validateHeaderFormatAndDescriptorSize();
        if (headerData.length < builder.mDescriptorSize)
            throw new PCLDataException(String.format("Header data size (%s) must not be smaller than descriptor size (%s).", headerData.length, builder.mDescriptorSize));

        // Same test as in Builder.validateNulls; it selects how cap height is decoded below.
        final boolean bits = (builder.mHeaderFormat == PCLFontHeaderFormat.PCL_BITMAP
                || builder.mHeaderFormat == PCLFontHeaderFormat.RESOLUTION_SPECIFIED_BITMAP);

        builder.mFontType = PCLFontType.fromCode(ByteArrayUtil.getByte(headerData, 3));
        // The byte at offset 4 becomes the high part and the byte at offset 23 the low part; for
        // example values 1 and 2 give 1*256+2 = 258.
        builder.mStyle = new PCLFontStyle(
                (ByteArrayUtil.getByte(headerData, 4) << 8) | ByteArrayUtil.getByte(headerData, 23)
        );
        builder.mBaselinePosition = ByteArrayUtil.getShort(headerData, 6);
        builder.mCellWidth = ByteArrayUtil.getWord(headerData, 8);
        builder.mCellHeight = ByteArrayUtil.getWord(headerData, 10);
        builder.mOrientation = PCLFontOrientation.fromCode(ByteArrayUtil.getByte(headerData, 12));
        builder.mSpacing = PCLFontSpacing.fromCode(ByteArrayUtil.getByte(headerData, 13));

        builder.mSymbolSet = PCLSymbolSetID.fromDescriptorSymbolSetID(ByteArrayUtil.getWord(headerData, 14));
        builder.mPitch = ByteArrayUtil.getWord(headerData, 16) + ByteArrayUtil.getByte(headerData, 40)/256.0f;
        builder.mHeight = ByteArrayUtil.getWord(headerData, 18) + ByteArrayUtil.getByte(headerData, 41)/256.0f;
        builder.mXHeight = ByteArrayUtil.getWord(headerData, 20);
        builder.mWidthType = headerData[22];
        builder.mStrokeWeight = headerData[24];
        // The byte at offset 26 is the high part and offset 25 the low part, the reverse of the
        // byte order a plain word read suggests.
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

        // Must run after mHeight has been set above; for example height 12 with a stored word of
        // 49151 gives about 12*0.75 = 9.0.
        builder.mCapHeight = (bits ?
                // Bitmap headers store the cap height as a fraction (of 65535) of the font height.
                builder.mHeight*ByteArrayUtil.getWord(headerData, 42)/65535.0f
                : ByteArrayUtil.getWord(headerData, 42));

        builder.mFontNumber = ByteArrayUtil.getDWord(headerData, 44);
        builder.mFontName = ByteArrayUtil.getASCII(headerData, 48, 16);

        // PCL_BITMAP takes neither branch, so its resolution fields, scale factor and scaling
        // technology keep their zero or null defaults, which validateNulls accepts for bitmap
        // formats.
        if (builder.mHeaderFormat == PCLFontHeaderFormat.RESOLUTION_SPECIFIED_BITMAP)
        {
            // Safe to read because validation forced this format's descriptor size to exactly 68
            // and the array is at least that long.
            builder.mXResolution = ByteArrayUtil.getWord(headerData, 64);
            builder.mYResolution = ByteArrayUtil.getWord(headerData, 66);
        }
        else if (builder.mHeaderFormat == PCLFontHeaderFormat.TRUETYPE_SCALABLE)
        {
            builder.mScaleFactor = ByteArrayUtil.getWord(headerData, 64);
            builder.mUnderlinePosition = ByteArrayUtil.getShort(headerData, 66);
            builder.mUnderlineThickness = ByteArrayUtil.getWord(headerData, 68);
            builder.mFontScalingTechnology = PCLFontScalingTechnology.fromCode(ByteArrayUtil.getByte(headerData, 70));
            // For example a descriptor size of 80 copies the 8 bytes at offsets 72..79; a size of
            // exactly 72 leaves the field null.
            builder.mAdditionalData = (builder.mDescriptorSize > 72 ? Arrays.copyOfRange(headerData, 72, builder.mDescriptorSize) : null);
        }
        // build() validates again, including the null checks that were not run while parsing.
        return builder.build();
    }




    /**
     * Public mutable fields with no checks on assignment; every rule is enforced only when build()
     * is called, and unset fields stay 0 or null.
     */
    public static class Builder
    {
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


        public PCLFontDescriptor build() throws PCLException
        {
            // Null checks run first so that a null header format is reported as
            // IllegalArgumentException before the switch in the size check touches it.
            validateNulls();
            validateHeaderFormatAndDescriptorSize();
            return new PCLFontDescriptor(mDescriptorSize, mHeaderFormat, mFontType, mStyle, mBaselinePosition, mCellWidth, mCellHeight,
                    mOrientation, mSpacing, mSymbolSet, mPitch, mHeight, mXHeight, mWidthType, mStrokeWeight, mTypeface,
                    mSerifStyle, mQuality, mPlacement, mUnderlinePosition, mUnderlineThickness, mTextHeight, mTextWidth,
                    mFirstCode, mLastCode, mCapHeight, mFontNumber, mFontName, mXResolution, mYResolution, mScaleFactor,
                    mFontScalingTechnology, mAdditionalData
            );
        }

        /**
         * Each supported format has its own size rule: PCL_BITMAP needs exactly 64,
         * RESOLUTION_SPECIFIED_BITMAP exactly 68, and TRUETYPE_SCALABLE at least 72 because of its
         * trailing bytes. Any other format is rejected.
         */
        private void validateHeaderFormatAndDescriptorSize() throws PCLException
        {
            switch (mHeaderFormat)
            {
            case PCL_BITMAP:
                if (mDescriptorSize != 64)
                    throw makeInvalidDescriptorSizeException(mHeaderFormat, "64", mDescriptorSize);
                break;

            case TRUETYPE_SCALABLE:
                if (mDescriptorSize < 72)
                    throw makeInvalidDescriptorSizeException(mHeaderFormat, "at least 72", mDescriptorSize);
                break;

            case RESOLUTION_SPECIFIED_BITMAP:
                if (mDescriptorSize != 68)
                    throw makeInvalidDescriptorSizeException(mHeaderFormat, "68", mDescriptorSize);
                break;

            default:
                throw new PCLAssortedException(String.format("Unsupported font header format: %s", mHeaderFormat));
            }
        }

        private void validateNulls()
        {
            // Comparing a possibly null format with == is fine, so bits is false when the format
            // is null, and the format null check below still fires.
            final boolean bits = (mHeaderFormat == PCLFontHeaderFormat.PCL_BITMAP
                    || mHeaderFormat == PCLFontHeaderFormat.RESOLUTION_SPECIFIED_BITMAP);

            // The scaling technology is required only for non-bitmap formats; bitmap headers may
            // leave it null. Name, font number and the numeric fields are not checked here.
            if (mHeaderFormat == null
                    || mFontType == null
                    || mStyle == null
                    || mOrientation == null
                    || mSpacing == null
                    || mSymbolSet == null
                    || mQuality == null
                    || mPlacement == null
                    || !(bits || mFontScalingTechnology != null))
            {
                throw new IllegalArgumentException("Null is not allowed here.");
            }
        }

        /**
         * Returns the exception instead of throwing it, so each call site can write "throw" itself
         * and the compiler sees control end there.
         */
        private static PCLDataException makeInvalidDescriptorSizeException(PCLFontHeaderFormat headerFormat, String sizeDescription, int actualSize)
        {
            return new PCLDataException(String.format("Font descriptor size must be %s for header format %s (actual size %s).",
                    sizeDescription, headerFormat, actualSize
            ));
        }
    }
}
