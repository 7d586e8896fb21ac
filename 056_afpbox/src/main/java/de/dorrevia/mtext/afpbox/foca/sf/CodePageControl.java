/*
 * Parses and writes the Code Page Control structured field, a fixed layout of 13 bytes, or 17 when
 * a default Unicode scalar value follows. Bytes 0-7 hold a padded GID string in the triplet
 * context charset, byte 8 the default character use flags, byte 9 the repeating-group code, bytes
 * 10-11 the space character code point, byte 12 the code page use flags and bytes 13-16 the scalar
 * value. The no-argument constructor supplies defaults for building one from scratch, the accessor
 * constructor validates and reads, and internalToRawStructuredField writes the same layout back.
 * BuildCodePageSFHandler passes the parsed control to every CodePageIndex.
 */
package de.dorrevia.mtext.afpbox.foca.sf;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * Code Page Control structured field.
 */
public final class CodePageControl extends AbstractParsedStructuredField {
    
    private static final Log mLog = LogFactory.getLog(CodePageControl.class);

    public String mDefaultGraphicCharacterGID;
    public int mDefaultCharacterUseFlags;
    public CPIRepeatingGroupLength mCPIRepeatingGroupLength;
    public int mSpaceCharacterCodePoint;
    public int mCodePageUseFlags;
    public Integer mDefaultUnicodeScalarValue;

    public static class CodePageUseFlags {
        public static final int VARIABLE_SPACE_ENABLE = 0x08;
        public static final int SORT_ORDER_CODE_POINTS = 0x80;

        private CodePageUseFlags() {
        }
    }

    /**
     * Maps byte 9 of the field to a code point width of 1 or 2 bytes and to whether a scalar value
     * is expected; for example, 0xfe means 1-byte code points in the 17-byte form.
     */
    public enum CPIRepeatingGroupLength {
        SINGLE_BYTE_CODE_POINT(0x0a, 1, false), DOUBLE_BYTE_CODE_POINT(0x0b, 2, false),
        SINGLE_BYTE_CODE_POINT_UNICODE(0xfe, 1, true), DOUBLE_BYTE_CODE_POINT_UNICODE(0xff, 2, true);

        public final int mCode;
        public final int mCodePointSize;
        public final boolean mHasUnicodeScalarValues;

        CPIRepeatingGroupLength(final int code, final int codePointSize, final boolean hasUnicodeScalarValues) {
            mCode = code;
            mCodePointSize = codePointSize;
            mHasUnicodeScalarValues = hasUnicodeScalarValues;

            // Each constant registers its code while the enum initialises, which is what lets
            // fromCode resolve a byte back to a constant.
            EnumCodes.register(mCode, this);
        }

        public static CPIRepeatingGroupLength fromCode(final int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, CPIRepeatingGroupLength.class);
        }
    }

    /**
     * These defaults leave mDefaultUnicodeScalarValue null, so the 13-byte form is written, and
     * they leave mDefaultGraphicCharacterGID unset.
     */
    public CodePageControl() {
        super(13870983);

        mDefaultCharacterUseFlags = 0xe0;
        mCPIRepeatingGroupLength = CPIRepeatingGroupLength.SINGLE_BYTE_CODE_POINT;
        mSpaceCharacterCodePoint = 0x40;
        mCodePageUseFlags = CodePageUseFlags.VARIABLE_SPACE_ENABLE;
        mDefaultUnicodeScalarValue = null;
    }

    public CodePageControl(final StructuredFieldAccessor sfAccessor) throws IOException {
        super(13870983, sfAccessor);

        InputStream bais = sfAccessor.getSegmentedDataAsStream();
        // The buffer holds at most 17 bytes, and the extra read() must then return -1. Together
        // these accept only payloads of exactly 13 or 17 bytes; an 18-byte payload leaves one byte
        // in the stream and fails the check.
        byte[] data = new byte[17];
        int dataLen = StreamUtil.readUntilDone(bais, data);
        if ((dataLen != 13 && dataLen != 17) || bais.read() != -1) {
            throw new AFPDataException("Error reading Code Page Control: Invalid length.");
        }

        TripletContext tripletContext = sfAccessor.getTripletContext();
        mDefaultGraphicCharacterGID = ByteArrayUtil.getPaddedString(data, 0, 8, tripletContext.mCharset);
        mDefaultCharacterUseFlags = ByteArrayUtil.getByte(data, 8);
        mCPIRepeatingGroupLength = CPIRepeatingGroupLength.fromCode(ByteArrayUtil.getByte(data, 9));
        // For 1-byte code points the space character is stored twice, in bytes 10 and 11, and the
        // two copies must match; for example, 0x40 followed by 0x41 is rejected. For 2-byte code
        // points, bytes 10-11 form one word.
        if (1 == mCPIRepeatingGroupLength.mCodePointSize) {
            mSpaceCharacterCodePoint = ByteArrayUtil.getByte(data, 10);
            if (ByteArrayUtil.getByte(data, 11) != mSpaceCharacterCodePoint) {
                throw new AFPDataException("Error reading Code Page Control: Invalid space character specification.");
            }
        } else if (2 == mCPIRepeatingGroupLength.mCodePointSize) {
            mSpaceCharacterCodePoint = ByteArrayUtil.getWord(data, 10);
        } else {
            // Every constant has a size of 1 or 2, so this branch is only reachable if a constant
            // with another size is added.
            throw new IllegalStateException("Corrupted code.");
        }

        mCodePageUseFlags = ByteArrayUtil.getByte(data, 12);

        // Codes with scalar values require the 17-byte form. The other codes accept 17 bytes with
        // only a warning, and the scalar value is still read below.
        if (mCPIRepeatingGroupLength.mHasUnicodeScalarValues && dataLen < 17) {
            throw new AFPDataException("Error reading Code Page Control: Invalid length.");
        } else if (!mCPIRepeatingGroupLength.mHasUnicodeScalarValues && dataLen > 13) {
            mLog.warn(String.format("Code Page Control repeating group contains unicode scalar values but shouldn't " + 
                    "for CPIRepeatingGroupLength %s.", mCPIRepeatingGroupLength));
        }
        
        if (13 == dataLen) {
            mDefaultUnicodeScalarValue = null;
        } else if (17 == dataLen) {
            mDefaultUnicodeScalarValue = ByteArrayUtil.getInt(data, 13);
        } else {
            throw new IllegalStateException("Corrupted code.");
        }
    }

    @Override
    protected StructuredField internalToRawStructuredField(final TripletContext tripletContext) throws AFPException {
        // The output length follows mDefaultUnicodeScalarValue alone: null gives 13 bytes, and any
        // value gives 17, whatever the repeating-group code is.
        final byte data[] = new byte[null != mDefaultUnicodeScalarValue ? 17 : 13];

        ByteArrayUtil.setPaddedString(data, 0, 8, tripletContext.mCharset, mDefaultGraphicCharacterGID);
        ByteArrayUtil.setByte(data, 8, mDefaultCharacterUseFlags);
        ByteArrayUtil.setByte(data, 9, mCPIRepeatingGroupLength.mCode);
        if (1 == mCPIRepeatingGroupLength.mCodePointSize) {
            // Writes the single-byte space code point twice, matching the equality check in the
            // parsing constructor.
            ByteArrayUtil.setByte(data, 10, mSpaceCharacterCodePoint);
            ByteArrayUtil.setByte(data, 11, mSpaceCharacterCodePoint);
        } else if (2 == mCPIRepeatingGroupLength.mCodePointSize) {
            ByteArrayUtil.setWord(data, 10, mSpaceCharacterCodePoint);
        } else {
            throw new IllegalStateException("Corrupted code.");
        }
        ByteArrayUtil.setByte(data, 12, mCodePageUseFlags);
        // Only the 17-byte form has room for the scalar value in bytes 13-16.
        if (data.length >= 17) {
            ByteArrayUtil.setDWord(data, 13, mDefaultUnicodeScalarValue);
        }

        return new StructuredField(13870983, 0, null, data);
    }

    @Override
    public String toString() {
        // Flags and the space code point print as hex; because %02x is only a minimum width, a
        // 2-byte space code point still prints all its digits.
        return String.format("Code Page Control [defaultGraphicCharacterGID = %s, " +
        		"defaultCharacterUseFlags = X'%02x', cpiRepeatingGroupLength = %s, " +
        		"spaceCharacterCodePoint = X'%02x', codePageUseFlags = X'%02x', " +
        		"defaultUnicodeScalarValue = %s]",
                FormatUtil.formatString(mDefaultGraphicCharacterGID),
                mDefaultCharacterUseFlags, mCPIRepeatingGroupLength, mSpaceCharacterCodePoint,
                mCodePageUseFlags, FormatUtil.formatHex4Digit(mDefaultUnicodeScalarValue));
    }
}
