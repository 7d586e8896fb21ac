/*
 * Parses and writes the Code Page Descriptor structured field, which is 42 bytes long, or 44 when
 * an encoding scheme is present. Bytes 0-31 hold a padded description in the triplet context
 * charset, 32-33 the graphic character GID length, 34-37 the count of coded graphic characters,
 * 38-39 the GCSGID, 40-41 the CPGID and 42-43 the encoding scheme code. The no-argument
 * constructor prepares an empty descriptor for writing. BuildCodePageSFHandler builds one through
 * the accessor constructor and requires it when it closes.
 */
package de.dorrevia.mtext.afpbox.foca.sf;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.foca.FOCAEncodingScheme;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * Code Page Descriptor structured field.
 */
public final class CodePageDescriptor extends AbstractParsedStructuredField {

    private static final Log mLog = LogFactory.getLog(CodePageDescriptor.class);

    public String mCodePageDescription;
    /**
     * Final, so it is set only in a constructor: 8 by default, or whatever the parsed field holds,
     * even when that is not 8.
     */
    public final int mGraphicCharacterGIDLength;
    public int mNumCodedGraphicCharacters;
    public int mGCSGID;
    public int mCPGID;
    public FOCAEncodingScheme mEncodingScheme;

    public CodePageDescriptor() {
        super(13870727);

        mGraphicCharacterGIDLength = 8;
        mNumCodedGraphicCharacters = 0;
        mCodePageDescription = null;
        mGCSGID = 0;
        mCPGID = 0;
        mEncodingScheme = null;
    }

    public CodePageDescriptor(final StructuredFieldAccessor sfAccessor) throws IOException {
        super(13870727, sfAccessor);

        InputStream bais = sfAccessor.getSegmentedDataAsStream();
        // A 44-byte buffer plus the probing read() accepts only payloads of exactly 42 or 44
        // bytes; anything longer leaves data in the stream and fails the check.
        byte[] data = new byte[44];
        int dataLen = StreamUtil.readUntilDone(bais, data);
        if ((dataLen != 42 && dataLen != 44) || bais.read() != -1) {
            throw new AFPDataException("Error reading Code Page Descriptor: Invalid length.");
        }

        TripletContext tripletContext = sfAccessor.getTripletContext();
        mCodePageDescription = ByteArrayUtil.getPaddedString(data, 0, 32, tripletContext.mCharset);
        mGraphicCharacterGIDLength = ByteArrayUtil.getWord(data, 32);
        // A GID length other than 8 only logs a warning; the value is kept and written back
        // unchanged.
        if (8 != mGraphicCharacterGIDLength) {
            mLog.warn(String.format("Error reading Code Page Descriptor: Invalid graphic character GID length, " +
            		"expected 8 but %s found.", mGraphicCharacterGIDLength));
        }
        // These four bytes are read with getInt and written with setDWord at the same offset, 34.
        mNumCodedGraphicCharacters = ByteArrayUtil.getInt(data, 34);
        mGCSGID = ByteArrayUtil.getWord(data, 38);
        mCPGID = ByteArrayUtil.getWord(data, 40);
        // A 42-byte payload leaves mEncodingScheme null, so writing produces 42 bytes again. The
        // 44-byte form passes bytes 42-43 to FOCAEncodingScheme.fromCode.
        mEncodingScheme = (dataLen >= 44) ? FOCAEncodingScheme.fromCode(ByteArrayUtil.getWord(data, 42)) : null;
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException {
        // The output length mirrors the parsed form: 44 bytes only when an encoding scheme is set,
        // otherwise 42 with bytes 42-43 left off.
        byte[] data = new byte[(mEncodingScheme != null ? 44 : 42)];
        ByteArrayUtil.setPaddedString(data, 0, 32, tripletContext.mCharset, mCodePageDescription);
        ByteArrayUtil.setWord(data, 32, mGraphicCharacterGIDLength);
        ByteArrayUtil.setDWord(data, 34, mNumCodedGraphicCharacters);
        ByteArrayUtil.setWord(data, 38, mGCSGID);
        ByteArrayUtil.setWord(data, 40, mCPGID);
        if (data.length >= 44) {
            ByteArrayUtil.setWord(data, 42, mEncodingScheme.mCode);
        }

        return new StructuredField(13870727, 0, null, data);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Code Page Descriptor [codePageDescription = ");
        sb.append(FormatUtil.formatString(mCodePageDescription));
        sb.append(", graphicCharacterGIDLength = ");
        sb.append(mGraphicCharacterGIDLength);
        sb.append(", numCodedGraphicCharacters = ");
        sb.append(mNumCodedGraphicCharacters);
        sb.append(String.format(", GCSGID = X'%04x', CPGID = X'%04x'", mGCSGID, mCPGID));
        // The encoding scheme is printed only when set, matching the optional last two bytes.
        if (null != mEncodingScheme) {
            sb.append(", encodingScheme = ");
            sb.append(mEncodingScheme);
        }
        sb.append("]");

        return sb.toString();
    }
}
