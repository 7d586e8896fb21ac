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
 * The Font Descriptor structured field holds the abstract definition of a font: its typeface description, weight and width
 * classes, size metrics, design flags and identifiers, plus the optional family and typeface names.
 */
public final class FontDescriptor extends AbstractParsedStructuredField {

    /**
     * Related constants for Font Design Flags.
     */
    public static class FontDesignFlags {
        /**
         * If this bit is set to one, the glyphs are italicized.
         */
        public static final int ITALIC = 0x00008000;

        /**
         * If this bit is set to one, the glyphs are underscored.
         */
        public static final int UNDERSCORED = 0x00004000;

        /**
         * If this bit is set to one, the glyphs are hollowed.
         */
        public static final int HOLLOW = 0x00001000;

        /**
         * If this bit is set to one, the glyphs are over struck.
         */
        public static final int OVERSTRUCK = 0x00000800;

        /**
         * Holds constants only and is never instantiated.
         */
        private FontDesignFlags() {
        }
    }

    /**
     * Description of the font typeface. Left aligned in the 32 byte field, padded on the right.
     */
    public String mTypefaceDescription;

    /**
     * The nominal degree of stroke weight of the font typeface.
     */
    public FontDescriptorSpecificationTriplet.FontWeightClass mWeightClass;

    /**
     * The nominal width classification of the font typeface.
     */
    public FontDescriptorSpecificationTriplet.FontWidthClass mWidthClass;

    /**
     * The maximum vertical size of the glyphs in the font, or null if not set.
     */
    public Integer mMaxVerticalSize;

    /**
     * The nominal vertical size of the glyphs in the font, or null if not set.
     */
    public Integer mNominalVerticalSize;

    /**
     * The minimum vertical size of the glyphs in the font, or null if not set.
     */
    public Integer mMinVerticalSize;

    /**
     * The maximum horizontal size of the glyphs in the font, or null if not set.
     */
    public Integer mMaxHorizontalSize;

    /**
     * The nominal horizontal size of the glyphs in the font, or null if not set.
     */
    public Integer mNominalHorizontalSize;

    /**
     * The minimum horizontal size of the glyphs in the font, or null if not set.
     */
    public Integer mMinHorizontalSize;

    /**
     * The ISO font type design classification.
     */
    public int mISOFontTypeDesignClassification;

    /**
     * Design flags of the font, see {@link FontDesignFlags}.
     */
    public int mDesignFlags;

    /**
     * The graphic character set global identifier of the font, or null if not set.
     */
    public Integer mGCSGID;

    /**
     * The font typeface global identifier, or null if not set.
     */
    public Integer mFGID;

    /**
     * Name of the font typeface family.
     */
    public String mFamilyName;

    /**
     * Name of the font typeface.
     */
    public String mTypefaceName;

    /**
     * Creates a new instance.
     */
    public FontDescriptor() {
        // Leaves every field unset. The weight and width classes must be assigned before the field
        // is written, because their codes are read without a null check.
        super(13870729);
    }

    /**
     * Parses a Font Descriptor made of an 80-byte fixed data block plus optional name triplets.
     * Data shorter than 80 bytes raises an AFPDataException, and bytes beyond 80 are not read into
     * the fixed fields.
     */
    public FontDescriptor(StructuredFieldAccessor sfAccessor) throws IOException {
        super(13870729, sfAccessor);

        RepeatableSFAccessor repSFAccessor = RepeatableSFAccessor.fromAccessor(sfAccessor);
        ParsedTripletInfo tripletInfo = SFTripletUtil.readAndParse(repSFAccessor);

        // Only fully qualified name triplets of the family and typeface types are kept, and every
        // other triplet is ignored. If one of these types occurs more than once, the last one
        // wins.
        for (AbstractParsedTriplet triplet : tripletInfo.mTriplets) {
            if (triplet instanceof FQNTriplet) {
                FQNTriplet fqnTriplet = (FQNTriplet) triplet;

                if (fqnTriplet.mFQNType == FQNTriplet.FQNType.FONT_FAMILY_NAME) {
                    mFamilyName = fqnTriplet.mValue.getName();
                }
                else if (fqnTriplet.mFQNType == FQNTriplet.FQNType.FONT_TYPEFACE_NAME) {
                    mTypefaceName = fqnTriplet.mValue.getName();
                }
            }
        }

        // read data chunk
        InputStream dataStream = repSFAccessor.getSegmentedDataAsStream();

        // This layout must stay in step with the offsets used in internalToRawStructuredField.
        final int DATA_SIZE = 80;
        final byte[] data = new byte[DATA_SIZE];

        int byteCount = StreamUtil.readUntilDone(dataStream, data);
        if (byteCount != DATA_SIZE) {
            throw new AFPDataException("Error reading Font Descriptor: Invalid length.");
        }

        TripletContext tripletCtx = sfAccessor.getTripletContext();

        mTypefaceDescription = ByteArrayUtil.getPaddedString(data, 0, 32, tripletCtx.mCharset);
        mWeightClass = FontDescriptorSpecificationTriplet.FontWeightClass.fromCode(ByteArrayUtil.getByte(data, 32));
        mWidthClass = FontDescriptorSpecificationTriplet.FontWidthClass.fromCode(ByteArrayUtil.getByte(data, 33));
        // A size of 0 in the data becomes null, and null is written back as 0. After a round trip,
        // zero and unset cannot be told apart.
        mMaxVerticalSize = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 34), 0, null);
        mNominalVerticalSize = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 36), 0, null);
        mMinVerticalSize = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 38), 0, null);
        mMaxHorizontalSize = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 40), 0, null);
        mNominalHorizontalSize = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 42), 0, null);
        mMinHorizontalSize = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 44), 0, null);
        // Reads three bytes at offsets 46 to 48. Bytes 49 to 63 and 66 to 75 are neither read nor
        // kept, and they are written back as zeros.
        mISOFontTypeDesignClassification = ByteArrayUtil.get3BytesUnsigned(data, 46);
        // The flags are a two-byte word to be tested against the FontDesignFlags masks, for
        // example 0x8000 for italic.
        mDesignFlags = ByteArrayUtil.getWord(data, 64);
        mGCSGID = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 76), 0, null);
        mFGID = AFPSpecialValues.replace(ByteArrayUtil.getWord(data, 78), 0, null);
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException {
        // The fixed block goes first and the name triplets are appended after it, matching what
        // the parsing constructor expects.
        final int DATA_SIZE = 80;
        byte[] data = new byte[DATA_SIZE];

        ByteArrayUtil.setPaddedString(data, 0, 32, tripletContext.mCharset, mTypefaceDescription);
        // Throws NullPointerException when the weight or width class is unset.
        ByteArrayUtil.setByte(data, 32, mWeightClass.mCode);
        ByteArrayUtil.setByte(data, 33, mWidthClass.mCode);
        ByteArrayUtil.setWord(data, 34, AFPSpecialValues.replace(mMaxVerticalSize, null, 0).intValue());
        ByteArrayUtil.setWord(data, 36, AFPSpecialValues.replace(mNominalVerticalSize, null, 0).intValue());
        ByteArrayUtil.setWord(data, 38, AFPSpecialValues.replace(mMinVerticalSize, null, 0).intValue());
        ByteArrayUtil.setWord(data, 40, AFPSpecialValues.replace(mMaxHorizontalSize, null, 0).intValue());
        ByteArrayUtil.setWord(data, 42, AFPSpecialValues.replace(mNominalHorizontalSize, null, 0).intValue());
        ByteArrayUtil.setWord(data, 44, AFPSpecialValues.replace(mMinHorizontalSize, null, 0).intValue());
        ByteArrayUtil.set3Bytes(data, 46, mISOFontTypeDesignClassification);
        ByteArrayUtil.setWord(data, 64, mDesignFlags);
        ByteArrayUtil.setWord(data, 76, AFPSpecialValues.replace(mGCSGID, null, 0).intValue());
        ByteArrayUtil.setWord(data, 78, AFPSpecialValues.replace(mFGID, null, 0).intValue());

        // write name tagged controls
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (RawTripletWriter tripletWriter = new RawTripletWriter(baos)) {
            // write name tagged control
            if (mFamilyName != null) {
                // A name produces a triplet only when it is set, so a null name writes nothing and
                // reads back as null.
                FQNTriplet triplet = new FQNTriplet(FQNTriplet.FQNType.FONT_FAMILY_NAME,
                        FQNTriplet.FQNValue.newCharacterString(mFamilyName));
                tripletWriter.write(triplet.toRawTriplet(tripletContext));
            }
            if (mTypefaceName != null) {
                FQNTriplet triplet = new FQNTriplet(FQNTriplet.FQNType.FONT_TYPEFACE_NAME,
                        FQNTriplet.FQNValue.newCharacterString(mTypefaceName));
                tripletWriter.write(triplet.toRawTriplet(tripletContext));
            }
        }
        catch (IOException e) {
            throw new IllegalStateException("Corrupted code.", e);
        }
        // The triplets follow the 80-byte block directly, with no padding between them.
        data = ByteArrayUtil.concat(data, baos.toByteArray());
        // The identifier must be the same value passed to super in both constructors.
        return new StructuredField(13870729, 0, null, data);
    }

    @Override
    public String toString() {
        return String.format(
                "Font Descriptor [typefaceDescription = %s, weightClass = %s, widthClass = %s, maxVerticalSize = %s, "
                        + "nominalVerticalSize = %s, minVerticalSize = %s, maxHorizontalSize = %s, "
                        + "nominalHorizontalSize = %s, minHorizontalSize = %s, isoFontTypeDesignClassification = %s, "
                        + "designFlags = X'%04x', GCSGID = %s, FGID = %s, familyName = %s, typefaceName = %s]",
                FormatUtil.formatString(mTypefaceDescription), mWeightClass, mWidthClass, mMaxVerticalSize, mNominalVerticalSize,
                mMinVerticalSize, mMaxHorizontalSize, mNominalHorizontalSize, mMinHorizontalSize, mISOFontTypeDesignClassification,
                mDesignFlags, FormatUtil.formatHex4Digit(mGCSGID), FormatUtil.formatHex4Digit(mFGID),
                FormatUtil.formatString(mFamilyName), FormatUtil.formatString(mTypefaceName));
    }
}
