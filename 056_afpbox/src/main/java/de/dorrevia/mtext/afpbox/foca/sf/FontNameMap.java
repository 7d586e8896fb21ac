/*
 * Parses and writes a Font Name Map, which pairs each 8-byte IBM character GID with a
 * length-prefixed name. The data has three sections. A 2-byte header gives the character ID and
 * technology formats. A table of 12-byte groups follows, each holding a GID and an absolute
 * offset. Last comes a pool of TSID entries that those offsets point into. The linked FontControl
 * governs parsing through its group length, name count and total size, and updateFontControl
 * writes those values back after edits. For CMAP_BINARY_CODE_POINT only the header is read or
 * written, and the arrays may stay null.
 */
package de.dorrevia.mtext.afpbox.foca.sf;

import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPEnumException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.EnumCodes;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.DefaultSFAccessor;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldUtil;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.util.List;

public final class FontNameMap extends AbstractParsedStructuredField {
    /**
     * Each group is 8 bytes of GID plus a 4-byte offset into the third section. The FontControl
     * must state this same value when parsing.
     */
    private static final int REPEATING_GROUP_LENGTH = 12;

    public FontControl mFontControl;
    /**
     * Defaults to the only defined constant, so a map built with the no-arg constructor still has
     * a valid header byte 0.
     */
    public FNNCharacterIDFormat mCharacterIDFormat = FNNCharacterIDFormat.EBCDIC_GCGID;
    /**
     * Null until parsed or set. validateListSizes rejects a null here, so serialization,
     * updateFontControl and toString all fail until it is set.
     */
    public FNNTechnologyFormat mTechnologyFormat;
    public String[] mCharacterGIDs; // null if CMap
    /**
     * Parallel to mCharacterGIDs: entry i is the name whose TSID the i-th group points to. Both
     * arrays must have the same length.
     */
    public String[] mCharacterNames; // null if !FNNTechnologyFormat.ASCII_CHARACTER_NAME

    /**
     * Starts empty. mFontControl, mTechnologyFormat and the arrays must be set before calling
     * updateFontControl or serializing.
     */
    public FontNameMap() {
        super(13872009);
    }

    /**
     * Joins the data of all given fields before parsing, because the TSID offsets are absolute
     * positions in the joined data. The checks run in this order: FontControl support, minimum
     * size against the data count, the header, then the groups and names. Bytes beyond the
     * declared data count are allowed.
     */
    public FontNameMap(List<StructuredField> structuredFields, FontControl fontControl) throws IOException {
        super(13872009, new DefaultSFAccessor(new TripletContext(), structuredFields));

        mFontControl = fontControl;

        // Must run before the size check below, which unboxes mFNNDataCount.
        checkFontControlSupported();

        byte[] data = StructuredFieldUtil.joinData(structuredFields);
        if (data.length < mFontControl.mFNNDataCount) {
            throw new AFPDataException("Error reading Name Map: Invalid data size (FNC mismatch).");
        }

        readFirstSection(data);
        readSecondAndThirdSection(data);
    }

    /**
     * Requires the 12-byte group length and a data count. The IBM name count is also required,
     * except for CID-keyed fonts. For those it may be null, because their CMAP format never
     * reaches the group table that uses it.
     */
    private void checkFontControlSupported() throws AFPDataException {
        if (mFontControl.mFNNRepeatingGroupLength != REPEATING_GROUP_LENGTH) {
            throw new AFPDataException("Error reading Name Map: Invalid repeating group length.");
        } else if (mFontControl.mPatternTechnologyIdentifier == FontControl.FOCAPatternTechnologyIdentifier.CID_KEYED_FONT) {
            // no-op
        } else if (mFontControl.mFNNIBMNameCount == null) {
            throw new AFPDataException("Error reading Name Map: Missing FNN IBM name count.");
        }

        if (mFontControl.mFNNDataCount == null) {
            throw new AFPDataException("Error reading Name Map: Missing FNN data count.");
        }
    }

    /**
     * Decodes the two header bytes; unknown codes fail in fromCode.
     */
    private void readFirstSection(byte[] data) throws IOException, AFPDataException {
        if (data.length < 2) {
            throw new AFPDataException("Error reading Name Map: Invalid data size (first section).");
        }

        mCharacterIDFormat = FNNCharacterIDFormat.fromCode(ByteArrayUtil.getByte(data, 0));
        mTechnologyFormat = FNNTechnologyFormat.fromCode(ByteArrayUtil.getByte(data, 1));

        // Enforces that CID-keyed fonts and the CMAP format occur together. A CID-keyed font with
        // ASCII names is rejected, and so is a non-CID font with CMAP. This ensures the name count
        // unboxed in the next section is non-null.
        if ((mFontControl.mPatternTechnologyIdentifier == FontControl.FOCAPatternTechnologyIdentifier.CID_KEYED_FONT) != (mTechnologyFormat == FNNTechnologyFormat.CMAP_BINARY_CODE_POINT)) {
            throw new AFPDataException("Error reading Name Map: Incompatible technology format.");
        }
    }

    private void readSecondAndThirdSection(byte[] data) throws AFPException {
        if (mTechnologyFormat == FNNTechnologyFormat.CMAP_BINARY_CODE_POINT) {
            return;
        }

        // The group table must fit after the header; for example, 3 names need at least 2 + 3 * 12
        // = 38 bytes. The TSID pool is checked entry by entry later.
        if (data.length < 2 + mFontControl.mFNNIBMNameCount * mFontControl.mFNNRepeatingGroupLength) {
            throw new AFPDataException("Error reading Name Map: Invalid data size (second section).");
        }

        mCharacterGIDs = new String[mFontControl.mFNNIBMNameCount];

        // Only ASCII_CHARACTER_NAME gets a name array, since CMAP already returned above.
        switch (mTechnologyFormat) {
            case ASCII_CHARACTER_NAME:
                mCharacterNames = new String[mFontControl.mFNNIBMNameCount];
                break;

            case CMAP_BINARY_CODE_POINT:
                // handled above
                break;

            default:
                // cannot happen
                throw new IllegalStateException("Corrupted code.");
        }

        for (int index = 0; index < mFontControl.mFNNIBMNameCount; index++) {
            // Groups are packed back to back after the header: group 0 starts at 2, group 1 at 14,
            // and so on.
            int repeatingGroupOffset = 2 + index * mFontControl.mFNNRepeatingGroupLength;

            readRepeatingGroup(index, data, repeatingGroupOffset);
        }
    }

    /**
     * Fills slot index of both arrays from one group and the TSID it points to.
     */
    private void readRepeatingGroup(int index, byte[] data, int offset) throws AFPException {
        String characterGID = ByteArrayUtil.getPaddedString(data, offset, 8, AFPCharsets.IBM_500);
        mCharacterGIDs[index] = characterGID;

        // The offset is absolute within the joined data, not relative to the start of the third
        // section.
        int tsidOffset = (int) ByteArrayUtil.getDWord(data, offset + 8);

        // Rejects offsets outside the data before the length byte is read. This includes values
        // that became negative in the int cast.
        if (tsidOffset < 0 || data.length <= tsidOffset) {
            throw new AFPDataException("Error reading Name Map: Invalid data size (third section).");
        }

        // The prefix byte counts itself, so a byte of 5 means 4 name bytes starting at tsidOffset
        // + 1.
        int tsidLength = ByteArrayUtil.getByte(data, tsidOffset) - 1;

        // A prefix of 1 or less leaves no name and is rejected. The next check ensures the name
        // bytes fit: for example, offset 26 with prefix 3 needs at least 29 bytes.
        if (tsidLength <= 0) {
            throw new AFPDataException("Error reading Name Map: Invalid TSID length.");
        } else if (data.length < tsidOffset + tsidLength + 1) {
            throw new AFPDataException("Error reading Name Map: Invalid data size (third section).");
        }

        switch (mTechnologyFormat) {
            case ASCII_CHARACTER_NAME:
                String characterName = ByteArrayUtil.getPaddedString(data, tsidOffset + 1, tsidLength, AFPCharsets.US_ASCII);
                mCharacterNames[index] = characterName;
                break;

            default:
                // cannot happen
                throw new IllegalStateException("Corrupted code.");
        }
    }

    /**
     * Copies this map's shape into the shared FontControl so the two stay in agreement. Call it
     * after changing the arrays or the format. For CMAP with null GIDs, the name count becomes
     * null and the data count becomes 2.
     */
    public void updateFontControl() {
        validateListSizes();

        mFontControl.mFNNRepeatingGroupLength = REPEATING_GROUP_LENGTH;
        mFontControl.mFNNIBMNameCount = (mCharacterGIDs != null) ? mCharacterGIDs.length : null;
        mFontControl.mFNNDataCount = computeDataSize();
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException {
        validateListSizes();

        byte[] data = new byte[computeDataSize()];
        writeFirstSection(data);
        writeSecondAndThirdSection(data);

        return new StructuredField(13872009, 0, null, data);
    }

    private void writeFirstSection(byte[] data) {
        ByteArrayUtil.setByte(data, 0, mCharacterIDFormat.mCode);
        ByteArrayUtil.setByte(data, 1, mTechnologyFormat.mCode);
    }

    /**
     * Writes groups and TSIDs in one pass using two cursors. Group i goes at 2 + 12 * i, and its
     * offset field points at the current TSID cursor, which starts right after the last group.
     */
    private void writeSecondAndThirdSection(byte[] data) throws AFPException {
        if (mTechnologyFormat == FNNTechnologyFormat.CMAP_BINARY_CODE_POINT) {
            return;
        } else if (mCharacterGIDs == null) {
            // just to make checker happy - it's already checked by validateListSizes()
            throw new AFPDataException("Missing character GIDs - null is not allowed here.");
        }

        int repeatingGroupOffset = 2;
        // Example: the names "ab" and "c" give groups at 2 and 14, and TSIDs at 26 (prefix 3) and
        // 29 (prefix 2), for 31 bytes in total.
        int tsidOffset = repeatingGroupOffset + REPEATING_GROUP_LENGTH * mCharacterGIDs.length;

        for (int index = 0; index < mCharacterGIDs.length; ++index) {
            String characterGID = mCharacterGIDs[index];

            // write repeating group (second section)
            ByteArrayUtil.setPaddedString(data, repeatingGroupOffset, 8, AFPCharsets.IBM_500, characterGID);
            ByteArrayUtil.setDWord(data, repeatingGroupOffset + 8, tsidOffset);

            repeatingGroupOffset += REPEATING_GROUP_LENGTH;

            // write TSID (third section)
            switch (mTechnologyFormat) {
                case ASCII_CHARACTER_NAME:
                    String characterName = mCharacterNames[index];
                    byte[] encodedTSID = characterName.getBytes(AFPCharsets.US_ASCII);

                    // The length byte counts itself, which matches the minus one in
                    // readRepeatingGroup.
                    ByteArrayUtil.setByte(data, tsidOffset, encodedTSID.length + 1);
                    System.arraycopy(encodedTSID, 0, data, tsidOffset + 1, encodedTSID.length);

                    tsidOffset += encodedTSID.length + 1;
                    break;

                default:
                    // cannot happen
                    throw new IllegalStateException("Corrupted code.");
            }
        }
    }

    /**
     * The size is the 2-byte header, plus 12 bytes per GID, plus, for ASCII names, each name's
     * length and its prefix byte. CMAP with null GIDs gives 2. For example, "ab" and "c" give 2 +
     * 24 + 3 + 2 = 31.
     */
    private int computeDataSize() {
        int dataSize = 2 + REPEATING_GROUP_LENGTH * (mCharacterGIDs != null ? mCharacterGIDs.length : 0);

        switch (mTechnologyFormat) {
            case ASCII_CHARACTER_NAME:
                for (String characterName : mCharacterNames) {
                    dataSize += characterName.length() + 1;
                }
                break;

            case CMAP_BINARY_CODE_POINT:
                // no Name Map if CMap
                break;

            default:
                // cannot happen
                throw new IllegalStateException("Corrupted code.");
        }

        return dataSize;
    }

    @Override
    public String toString() {
        // Like serialization, this throws IllegalStateException on an incomplete map.
        validateListSizes();

        StringBuilder builder = new StringBuilder();

        builder.append("Font Name Map [characterIDFormat = ");
        builder.append(mCharacterIDFormat);
        builder.append(", technologyFormat = ");
        builder.append(mTechnologyFormat);

        // Prints one line per GID, with its name in the ASCII format. Nothing is listed when the
        // GID array is null.
        if (mCharacterGIDs != null) {
            builder.append(", characters = [");

            for (int i = 0; i < mCharacterGIDs.length; ++i) {
                if (i > 0) {
                    builder.append(",");
                }

                builder.append("\n    [");
                builder.append("GID = ");
                builder.append(FormatUtil.formatString(mCharacterGIDs[i]));

                switch (mTechnologyFormat) {
                    case ASCII_CHARACTER_NAME:
                        builder.append(", name = ");
                        builder.append(FormatUtil.formatString(mCharacterNames[i]));
                        break;

                    case CMAP_BINARY_CODE_POINT:
                        // no Name Map if CMap
                        break;

                    default:
                        // cannot happen
                        throw new IllegalStateException("Corrupted code.");
                }

                builder.append("]");
            }

            if (mCharacterGIDs.length > 0) {
                builder.append("\n");
            }

            builder.append("]");
        }

        builder.append("]");

        return builder.toString();
    }

    /**
     * Guards the rules that the writers and computeDataSize rely on. A technology format must be
     * set, and for ASCII names both arrays must exist with equal length. CMAP places no demand on
     * the arrays.
     */
    private void validateListSizes() {
        if (mTechnologyFormat == null) {
            throw new IllegalStateException("Corrupted code: Technology format not set.");
        }

        switch (mTechnologyFormat) {
            case ASCII_CHARACTER_NAME:
                if (mCharacterGIDs == null || mCharacterNames == null) {
                    throw new IllegalStateException("Missing character GIDs - null is not allowed here.");
                } else if (mCharacterGIDs.length != mCharacterNames.length) {
                    throw new IllegalStateException("Corrupted code: Array sizes differ.");
                }
                break;

            case CMAP_BINARY_CODE_POINT:
                // no Name Map if CMap
                break;

            default:
                // cannot happen
                throw new IllegalStateException("Corrupted code.");
        }
    }

    /**
     * Each constant registers its code with EnumCodes as it is constructed, and fromCode looks up
     * a byte value in that registry.
     */
    public enum FNNCharacterIDFormat {
        EBCDIC_GCGID(2);

        public final int mCode;

        FNNCharacterIDFormat(int code) {
            mCode = code;
            EnumCodes.register(mCode, this);
        }

        public static FNNCharacterIDFormat fromCode(int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, FNNCharacterIDFormat.class);
        }
    }

    /**
     * These codes are the values of header byte 1, and fromCode maps them back to constants
     * through EnumCodes.
     */
    public enum FNNTechnologyFormat {
        ASCII_CHARACTER_NAME(3),
        CMAP_BINARY_CODE_POINT(5);

        public final int mCode;

        FNNTechnologyFormat(int code) {
            mCode = code;
            EnumCodes.register(mCode, this);
        }

        public static FNNTechnologyFormat fromCode(int code) throws AFPEnumException {
            return EnumCodes.getEnumInstance(code, FNNTechnologyFormat.class);
        }
    }
}
