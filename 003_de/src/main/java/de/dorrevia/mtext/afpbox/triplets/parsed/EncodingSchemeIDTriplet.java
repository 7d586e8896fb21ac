package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.nio.charset.Charset;
import java.util.Objects;

/**
 * Triplet X'80' - Encoding Scheme ID (ESID).
 * 
 * This triplet is used within Control Sequence Prefixes and as a Data Descriptor Component within an Include Object
 * command.
 */
public final class EncodingSchemeIDTriplet extends AbstractParsedTriplet {

    /**
     * Each constant registers its code with EnumCodes while the enum is initialised, so that
     * fromCode can look it up.
     */
    public enum EncodingSchemeForUserData {

        UTF_16_INCLUDING_SURROGATES(0x7200, AFPCharsets.UTF_16_BE), //
        UTF_8(0x7807, AFPCharsets.UTF_8), //
        PC_DATA_ASCII(0x2100, AFPCharsets.US_ASCII), //
        EBCDIC_SINGLE_BYTE(0x6100, AFPCharsets.IBM_500),//

        ;

        public final int mCode;
        public final Charset mCharset;

        private EncodingSchemeForUserData(int code, Charset charset) {
            mCode = code;
            mCharset = charset;
            EnumCodes.register(mCode, this);
        }

        /**
         * This reads the low nibble of the high byte, and the value 8 marks a variable code point
         * size. For example, 0x7807 gives 8, so the size is variable.
         */
        public boolean isCodePointSizeVariable() {
            return (((mCode >>> 8) & 0xf) == 0x08);
        }

        /**
         * Returns null when the size is variable. Otherwise it returns the nibble, so 0x7200 gives
         * 2 and 0x6100 gives 1.
         */
        public Integer getCodePointSize() {
            int size = ((mCode >>> 8) & 0xf);
            return (size == 0x08) ? null : size;
        }

        public static EncodingSchemeForUserData fromCode(int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, EncodingSchemeForUserData.class);
        }
    }

    public enum EncodingSchemeForCodePage {

        DEFAULT_SINGLE_BYTE(0x0100), //
        DEFAULT_DOUBLE_BYTE(0x0200), //
        PC_DATA_ASCII(0x2100), //
        PC_DISPLAY_ASCII(0x3100), //
        EBCDIC_SINGLE_BYTE(0x6100),//
        EBCDIC_DOUBLE_BYTE(0x6200),//
        UTF_16_INCLUDING_SURROGATES(0x7200),//
        UNICODE_PRESENTATION(0x8200), //

        ;

        public final int mCode;

        private EncodingSchemeForCodePage(int code) {
            mCode = code;
            EnumCodes.register(mCode, this);
        }

        /**
         * This is the same nibble as for user data. For example, 0x0200 gives 2 and 0x0100 gives
         * 1.
         */
        public int getCodePointSize() {
            return ((mCode >>> 8) & 0xf);
        }

        public static EncodingSchemeForCodePage fromCode(int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, EncodingSchemeForCodePage.class);
        }
    }

    /** Encoded Scheme for Code Page, used within Control Sequence Prefixes */
    public EncodingSchemeForCodePage mEncodingSchemeForCodePage;

    /** Encoded Scheme for UserData, used as a Data Descriptor Component within an Include Object command */
    public EncodingSchemeForUserData mEncodingSchemeForUserData;

    /**
     * Copy constructor.
     * 
     * @param other
     *            the EncodingSchemeIDTriplet to copy; must not be null
     */
    public EncodingSchemeIDTriplet(EncodingSchemeIDTriplet other) {
        this(other.mEncodingSchemeForCodePage, other.mEncodingSchemeForUserData);
    }

    /**
     * Creates a new EncodingSchemeIDTriplet with the given encoding scheme IDs.
     * 
     * @param encodingSchemeForCodePage
     *            the encoded scheme for code page; may be null if no encoding scheme for code page is defined
     * @param encodingSchemeForUserData
     *            the encoded scheme for user data; may be null if no encoding scheme for user data is defined
     */
    public EncodingSchemeIDTriplet(EncodingSchemeForCodePage encodingSchemeForCodePage,
            EncodingSchemeForUserData encodingSchemeForUserData) {
        super(0x80);
        mEncodingSchemeForCodePage = encodingSchemeForCodePage;
        mEncodingSchemeForUserData = encodingSchemeForUserData;
    }

    /**
     * Create a new EncodingSchemeIDTriplet from a given RawTriplet.
     * 
     * @param rawTriplet
     *            the raw triplet to create the new triplet from
     * @throws AFPException
     *             if the raw triplet is not valid EncodingSchemeIDTriplet
     */
    public EncodingSchemeIDTriplet(RawTriplet rawTriplet) throws AFPException {
        super(0x80, rawTriplet);

        // Two bytes carry only the code page scheme, and four bytes add the user data scheme.
        if ((rawTriplet.mContent.length != 2) && (rawTriplet.mContent.length != 4))
            throw new AFPDataException("Illegal Encoding Scheme ID Triplet: Invalid length.");

        int rawEncodingSchemeForCodePage = ByteArrayUtil.getWord(rawTriplet.mContent, 0);
        // A zero word means no code page scheme and maps to null. Any other value must match a
        // registered code, or fromCode fails.
        mEncodingSchemeForCodePage = (rawEncodingSchemeForCodePage != 0)
                ? EncodingSchemeForCodePage.fromCode(rawEncodingSchemeForCodePage)
                : null;

        // The user data word exists only in the four-byte form. With two bytes the field stays
        // null.
        if (rawTriplet.mContent.length >= 4) {
            int rawEncodingSchemeForUserData = ByteArrayUtil.getWord(rawTriplet.mContent, 2);
            // Zero gets no special case here, so it must be a registered code like any other
            // value.
            mEncodingSchemeForUserData = EncodingSchemeForUserData.fromCode(rawEncodingSchemeForUserData);
        } else
            mEncodingSchemeForUserData = null;
    }

    @Override
    public byte[] makeRawTripletContent(TripletContext context) throws AFPException {
        // The length follows the user data field, so a null user data scheme gives the two-byte
        // form.
        byte[] rawContent = new byte[(mEncodingSchemeForUserData != null) ? 4 : 2];

        // A null code page scheme is written as zero, so reading it back yields null again.
        int rawEncodingSchemeForCodePage = (mEncodingSchemeForCodePage != null) ? mEncodingSchemeForCodePage.mCode : 0;
        ByteArrayUtil.setWord(rawContent, 0, rawEncodingSchemeForCodePage);

        if (mEncodingSchemeForUserData != null)
            ByteArrayUtil.setWord(rawContent, 2, mEncodingSchemeForUserData.mCode);

        return rawContent;
    }

    @Override
    public int hashCode() {
        // Only the two fields are hashed. Objects that are equal have equal fields, so they also
        // have equal hashes.
        return Objects.hash(mEncodingSchemeForCodePage, mEncodingSchemeForUserData);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (super.equals(obj) && getClass() == obj.getClass()) {
            EncodingSchemeIDTriplet other = (EncodingSchemeIDTriplet) obj;

            // Enum constants are compared by identity, and null matches only null.
            return ((mEncodingSchemeForCodePage == other.mEncodingSchemeForCodePage)
                    && (mEncodingSchemeForUserData == other.mEncodingSchemeForUserData));
        } else
            return false;
    }

    @Override
    public String toString() {
        return "EncodingSchemeIDTriplet [encodingSchemeForCodePage=" + mEncodingSchemeForCodePage
                + ", encodingSchemeForUserData=" + mEncodingSchemeForUserData + "]";
    }
}
