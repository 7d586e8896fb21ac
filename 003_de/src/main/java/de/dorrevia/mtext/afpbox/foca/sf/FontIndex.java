/*
 * Reads and writes a Font Index structured field as a list of fixed-length per-character repeating
 * groups, whose length comes from the associated Font Control and must be 10 or 28. Parsing pulls
 * groups from the segmented data one at a time until the stream is exhausted, and a trailing
 * partial group is reported as an invalid length. Serialization writes each group in list order at
 * that same length, so the Font Control must describe the same layout when reading and when
 * writing. The 10-byte form carries only the character GID and increment; the 28-byte form adds
 * the glyph metrics.
 */
package de.dorrevia.mtext.afpbox.foca.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.FormatUtil;
import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractParsedStructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.StructuredField;
import de.dorrevia.mtext.afpbox.sf.raw.accessors.StructuredFieldAccessor;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The Font Index holds the metrics of the characters of a font, one repeating group per character. The length of each
 * repeating group is taken from the associated Font Control.
 */
public final class FontIndex extends AbstractParsedStructuredField {
    /**
     * A single repeating group of a Font Index.
     */
    public static final class FNIRepeatingGroup {

        /**
         * The character GCGID associated with this repeating group.
         */
        public String mCharacterGID = null;

        /**
         * The amount to add to the accumulated escapement when this character ID was processed.
         */
        public int mCharacterIncrement;

        /**
         * Height of this glyph above the baseline.
         */
        public int mAscenderHeight;

        /**
         * Depth of this glyph below the baseline.
         */
        public int mDescenderDepth;

        /**
         * The index value in the FNM structured field of the font to be used when this character ID is processed.
         */
        public int mFNMIndex;

        /**
         * The A-space of the glyph in AFP measurement units.
         */
        public int mASpace;

        /**
         * The B-space (black box glyph width) of the glyph in AFP measurement units.
         */
        public int mBSpace;

        /**
         * The C-space of the glyph in AFP measurement units.
         */
        public int mCSpace;

        /**
         * Baseline offset of the glyph in AFP measurement units.
         */
        public int mBaselineOffset;

        /**
         * Leaves the GID null and every metric at zero; this is the starting point the parser
         * fills in.
         */
        public FNIRepeatingGroup() {
        }

        /**
         * Covers the 10-byte layout, where only GID and increment exist; the other metrics stay
         * zero.
         */
        public FNIRepeatingGroup(String characterGID, int characterIncrement) {
            mCharacterGID = characterGID;
            mCharacterIncrement = characterIncrement;
        }

        public FNIRepeatingGroup(String characterGID, int characterIncrement, int ascenderHeight, int descenderDepth, int fNMIndex,
                int aSpace, int bSpace, int cSpace, int baselineOffset) {
            this.mCharacterGID = characterGID;
            this.mCharacterIncrement = characterIncrement;
            this.mAscenderHeight = ascenderHeight;
            this.mDescenderDepth = descenderDepth;
            this.mFNMIndex = fNMIndex;
            this.mASpace = aSpace;
            this.mBSpace = bSpace;
            this.mCSpace = cSpace;
            this.mBaselineOffset = baselineOffset;
        }

        @Override
        public int hashCode() {
            // Mixes in all nine fields, matching the fields compared in equals, so equal groups
            // always hash alike.
            final int prime = 31;
            int result = 1;
            result = prime * result + mASpace;
            result = prime * result + mAscenderHeight;
            result = prime * result + mBSpace;
            result = prime * result + mBaselineOffset;
            result = prime * result + mCSpace;
            result = prime * result + (mCharacterGID == null ? 0 : mCharacterGID.hashCode());
            result = prime * result + mCharacterIncrement;
            result = prime * result + mDescenderDepth;
            result = prime * result + mFNMIndex;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            FNIRepeatingGroup other = (FNIRepeatingGroup) obj;
            // A null GID equals only another null GID, via Objects.equals.
            if (!Objects.equals(mCharacterGID, other.mCharacterGID) || mCharacterIncrement != other.mCharacterIncrement
                    || mAscenderHeight != other.mAscenderHeight || mDescenderDepth != other.mDescenderDepth
                    || mFNMIndex != other.mFNMIndex || mASpace != other.mASpace || mBSpace != other.mBSpace || mCSpace != other.mCSpace
                    || mBaselineOffset != other.mBaselineOffset) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return String.format(
                    "FNIRepeatingGroup [characterGID=%s, characterIncrement=%s, ascenderHeight=%s, descenderDepth=%s, fnmIndex=%s, aSpace=%s, bSpace=%s, cSpace=%s, baselineOffset=%s]",
                    FormatUtil.formatString(mCharacterGID), mCharacterIncrement, mAscenderHeight, mDescenderDepth, mFNMIndex, mASpace,
                    mBSpace, mCSpace, mBaselineOffset);
        }

    }

    /**
     * The Font Control structured field associated with this font index.
     */
    public FontControl mFontControl;

    /**
     * The repeating groups of this font index, one per character.
     */
    public List<FNIRepeatingGroup> mRepeatingGroups;

    /**
     * Creates a new instance.
     * 
     * @param fontControl the font control structured field that specifies lengths of the parameters
     * @param repeatingGroups the contents of this font index
     */
    public FontIndex(FontControl fontControl, List<FNIRepeatingGroup> repeatingGroups) {
        // The list is stored as given, not copied, so later changes by the caller show up when
        // this field is serialized.
        super(13864073);
        this.mFontControl = fontControl;
        this.mRepeatingGroups = repeatingGroups;
    }

    public FontIndex(StructuredFieldAccessor sfAccessor, FontControl fontControl) throws IOException {
        super(13864073, sfAccessor);

        // Must be set before the read loop below, because readRepeatingGroup takes the group
        // length from it.
        mFontControl = fontControl;

        TripletContext tripletCtx = sfAccessor.getTripletContext();
        DataInputStream dataInput = new DataInputStream(sfAccessor.getSegmentedDataAsStream());

        try {
            mRepeatingGroups = new ArrayList<>();

            FNIRepeatingGroup repGroup;
            // A null result means the stream ended exactly on a group boundary; an empty data
            // stream therefore yields an empty list.
            while ((repGroup = readRepeatingGroup(dataInput, tripletCtx)) != null) {
                mRepeatingGroups.add(repGroup);
            }
        }
        catch (EOFException eofEx) {
            // Reached when the final group is cut short; for example, with length 28, 56 bytes
            // give two groups, but 60 bytes leave 4 bytes for a third group and fail here.
            throw new AFPDataException("Error reading Font Index: Invalid length.");
        }
    }

    private FNIRepeatingGroup readRepeatingGroup(DataInputStream dataInput, TripletContext tripletCtx) throws IOException {
        int repeatingGroupLength = mFontControl.mFNIRepeatingGroupLength;
        // Checked on every call, so a bad Font Control fails on the first group instead of
        // misaligning the whole stream.
        validateRepeatingGroupLength(repeatingGroupLength);

        final byte[] data = new byte[repeatingGroupLength];

        int byteCount = StreamUtil.readUntilDone(dataInput, data);
        // Zero bytes read is the normal end of data, not an error.
        if (byteCount <= 0) {
            return null;
        }
        else if (byteCount < repeatingGroupLength) {
            // Converted by the constructor into an AFPDataException about invalid length.
            throw new EOFException();
        }

        FNIRepeatingGroup repeatingGroup = new FNIRepeatingGroup();
        // Bytes 0 to 7 hold the GID as a padded string decoded with the context's charset; bytes 8
        // and 9 hold the increment.
        repeatingGroup.mCharacterGID = ByteArrayUtil.getPaddedString(data, 0, 8, tripletCtx.mCharset);
        repeatingGroup.mCharacterIncrement = ByteArrayUtil.getWord(data, 8);

        // Only 10 or 28 can get here, so this test selects the long layout; for length 10 the
        // metric fields keep their zero defaults.
        if (repeatingGroupLength >= 28) {
            repeatingGroup.mAscenderHeight = ByteArrayUtil.getShort(data, 10);
            repeatingGroup.mDescenderDepth = ByteArrayUtil.getShort(data, 12);
            // Bytes 14 and 15 and bytes 24 and 25 are not read into any field.
            repeatingGroup.mFNMIndex = ByteArrayUtil.getShort(data, 16);
            repeatingGroup.mASpace = ByteArrayUtil.getShort(data, 18);
            repeatingGroup.mBSpace = ByteArrayUtil.getShort(data, 20);
            repeatingGroup.mCSpace = ByteArrayUtil.getShort(data, 22);
            repeatingGroup.mBaselineOffset = ByteArrayUtil.getShort(data, 26);
        }

        return repeatingGroup;
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext tripletCtx) throws AFPException {
        // Writes to a ByteArrayOutputStream cannot fail on I/O, so the catch below only converts
        // the checked exception the signature requires.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(baos)) {
            for (FNIRepeatingGroup repGroup : mRepeatingGroups) {
                writeRepeatingGroup(output, tripletCtx, repGroup);
            }
        }
        catch (IOException e) {
            throw new IllegalStateException("Corrupted code.");
        }
        // The data is the plain concatenation of all groups, so with N groups of length L its size
        // is N times L; an empty list gives empty data.
        return new StructuredField(13864073, 0, null, baos.toByteArray());
    }

    private void writeRepeatingGroup(DataOutputStream dos, TripletContext tripletCtx, FNIRepeatingGroup repeatingGroup)
            throws IOException {
        // The length is taken from the Font Control at write time, not from how the groups were
        // read, so changing the control changes the output layout.
        int repeatingGroupLength = mFontControl.mFNIRepeatingGroupLength;
        validateRepeatingGroupLength(repeatingGroupLength);

        // The fresh zeroed array leaves the bytes not set below at zero, including bytes 14, 15,
        // 24 and 25 in the long form.
        final byte[] data = new byte[repeatingGroupLength];

        ByteArrayUtil.setPaddedString(data, 0, 8, tripletCtx.mCharset, repeatingGroup.mCharacterGID);
        ByteArrayUtil.setWord(data, 8, repeatingGroup.mCharacterIncrement);

        // In the 10-byte layout the metric fields of the group are ignored and not written.
        if (repeatingGroupLength >= 28) {
            ByteArrayUtil.setWord(data, 10, repeatingGroup.mAscenderHeight);
            ByteArrayUtil.setWord(data, 12, repeatingGroup.mDescenderDepth);
            ByteArrayUtil.setWord(data, 16, repeatingGroup.mFNMIndex);
            ByteArrayUtil.setWord(data, 18, repeatingGroup.mASpace);
            ByteArrayUtil.setWord(data, 20, repeatingGroup.mBSpace);
            ByteArrayUtil.setWord(data, 22, repeatingGroup.mCSpace);
            ByteArrayUtil.setWord(data, 26, repeatingGroup.mBaselineOffset);
        }

        // Writes exactly repeatingGroupLength bytes per group, which keeps groups aligned for a
        // reader that uses the same Font Control.
        dos.write(data);
    }

    private void validateRepeatingGroupLength(int repeatingGroupLength) throws AFPDataException {
        // Applies to both reading and writing; any other length, such as 0 or 20, is rejected
        // before a buffer is allocated.
        if (repeatingGroupLength != 10 && repeatingGroupLength != 28) {
            throw new AFPDataException("Error reading Font Index: Invalid repeating group length.");
        }
    }

    @Override
    public String toString() {
        // Lists each group through its own toString.
        return "Font Index " + FormatUtil.formatListPretty(mRepeatingGroups);
    }
}
