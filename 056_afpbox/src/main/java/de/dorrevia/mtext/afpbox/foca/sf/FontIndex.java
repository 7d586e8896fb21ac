/*
 * Parses and writes a Font Index structured field. The field is a sequence of fixed-size repeating
 * groups, and their size comes from the linked FontControl, not from the field's own bytes. The
 * reading constructor decodes one group at a time from the segmented data stream until the stream
 * runs out. internalToRawStructuredField does the reverse: it encodes each FNIRepeatingGroup into
 * a zero-filled buffer and joins the buffers. Both directions read
 * mFontControl.mFNIRepeatingGroupLength for every group, so the FontControl must be set and hold
 * 10 or 28 first. A 10-byte group carries only the GID and the increment; a 28-byte group adds the
 * metric fields.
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

public final class FontIndex extends AbstractParsedStructuredField {
    /**
     * Supplies the repeating group length for both parsing and writing. It is read once per group,
     * so it must be set before either direction runs.
     */
    public FontControl mFontControl;
    /**
     * Groups in stream order, and serialization writes them in this order. An empty list yields a
     * field with no data.
     */
    public List<FNIRepeatingGroup> mRepeatingGroups;

    /**
     * Stores the list reference itself, so later edits to that list show up in the written output.
     */
    public FontIndex(FontControl fontControl, List<FNIRepeatingGroup> repeatingGroups) {
        super(13864073);

        mFontControl = fontControl;
        mRepeatingGroups = repeatingGroups;
    }

    /**
     * The FontControl is passed in because the field's bytes do not state the group size. A
     * truncated final group surfaces as EOFException from readRepeatingGroup and is rethrown here
     * as AFPDataException. Other exceptions pass through unchanged.
     */
    public FontIndex(StructuredFieldAccessor accessor, FontControl fontControl) throws IOException {
        super(13864073, accessor);

        mFontControl = fontControl;

        // The triplet context supplies the charset used to decode each GID.
        TripletContext tripletContext = accessor.getTripletContext();
        DataInputStream in = new DataInputStream(accessor.getSegmentedDataAsStream());

        try {
            mRepeatingGroups = new ArrayList<>();

            FNIRepeatingGroup repeatingGroup;
            // The loop ends when readRepeatingGroup returns null at a clean end of data. For
            // example, 56 bytes with a 28-byte length give exactly two groups.
            while ((repeatingGroup = readRepeatingGroup(in, tripletContext)) != null) {
                mRepeatingGroups.add(repeatingGroup);
            }
        } catch (EOFException e) {
            throw new AFPDataException("Error reading Font Index: Invalid length.");
        }
    }

    /**
     * Reads exactly one group or reports the end of the data. The length is validated before any
     * byte is read, so an invalid FontControl length fails even when the data is empty.
     */
    private FNIRepeatingGroup readRepeatingGroup(DataInputStream in, TripletContext tripletContext) throws IOException {
        int repeatingGroupLength = mFontControl.mFNIRepeatingGroupLength;
        validateRepeatingGroupLength(repeatingGroupLength);

        byte[] data = new byte[repeatingGroupLength];

        int bytesRead = StreamUtil.readUntilDone(in, data);
        // Reading nothing means the previous group ended exactly at the end of the data. A partial
        // group, such as 15 of 28 bytes, is treated as a truncation.
        if (bytesRead <= 0) {
            return null;
        } else if (bytesRead < repeatingGroupLength) {
            throw new EOFException();
        }

        FNIRepeatingGroup repeatingGroup = new FNIRepeatingGroup();
        // Bytes 0-7 hold the padded GID in the context charset, and bytes 8-9 hold the increment.
        repeatingGroup.mCharacterGID = ByteArrayUtil.getPaddedString(data, 0, 8, tripletContext.mCharset);
        repeatingGroup.mCharacterIncrement = ByteArrayUtil.getWord(data, 8);

        // Only the 28-byte form has metrics, and bytes 14-15 and 24-25 are skipped. For a 10-byte
        // group the metric fields keep their default of 0.
        if (repeatingGroupLength >= 28) {
            repeatingGroup.mAscenderHeight = ByteArrayUtil.getShort(data, 10);
            repeatingGroup.mDescenderDepth = ByteArrayUtil.getShort(data, 12);
            repeatingGroup.mFNMIndex = ByteArrayUtil.getShort(data, 16);
            repeatingGroup.mASpace = ByteArrayUtil.getShort(data, 18);
            repeatingGroup.mBSpace = ByteArrayUtil.getShort(data, 20);
            repeatingGroup.mCSpace = ByteArrayUtil.getShort(data, 22);
            repeatingGroup.mBaselineOffset = ByteArrayUtil.getShort(data, 26);
        }

        return repeatingGroup;
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext context) throws AFPException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(baos)) {
            for (FNIRepeatingGroup repeatingGroup : mRepeatingGroups) {
                writeRepeatingGroup(out, context, repeatingGroup);
            }
        } catch (IOException e) {
            // cannot happen as we are writing memory
            throw new IllegalStateException("Corrupted code.");
        }

        return new StructuredField(13864073, 0, null, baos.toByteArray());
    }

    /**
     * Encodes one group into a fresh zero-filled array sized to the FontControl length. Unwritten
     * bytes, including the skipped ranges of the 28-byte form, therefore go out as zeros. In the
     * 10-byte form, any metric values set on the group are dropped.
     */
    private void writeRepeatingGroup(DataOutputStream out, TripletContext tripletContext, FNIRepeatingGroup repeatingGroup) throws IOException {
        int repeatingGroupLength = mFontControl.mFNIRepeatingGroupLength;
        validateRepeatingGroupLength(repeatingGroupLength);

        byte[] data = new byte[repeatingGroupLength];
        ByteArrayUtil.setPaddedString(data, 0, 8, tripletContext.mCharset, repeatingGroup.mCharacterGID);
        ByteArrayUtil.setWord(data, 8, repeatingGroup.mCharacterIncrement);

        // Uses the same offsets that readRepeatingGroup reads, so parsing and then writing keeps
        // each field at its position.
        if (repeatingGroupLength >= 28) {
            ByteArrayUtil.setWord(data, 10, repeatingGroup.mAscenderHeight);
            ByteArrayUtil.setWord(data, 12, repeatingGroup.mDescenderDepth);
            ByteArrayUtil.setWord(data, 16, repeatingGroup.mFNMIndex);
            ByteArrayUtil.setWord(data, 18, repeatingGroup.mASpace);
            ByteArrayUtil.setWord(data, 20, repeatingGroup.mBSpace);
            ByteArrayUtil.setWord(data, 22, repeatingGroup.mCSpace);
            ByteArrayUtil.setWord(data, 26, repeatingGroup.mBaselineOffset);
        }

        out.write(data);
    }

    /**
     * Accepts only the two group sizes this class can lay out. The check guards writing as well as
     * reading.
     */
    private void validateRepeatingGroupLength(int repeatingGroupLength) throws AFPDataException {
        if (repeatingGroupLength != 10 && repeatingGroupLength != 28) {
            throw new AFPDataException("Error reading Font Index: Invalid repeating group length.");
        }
    }

    @Override
    public String toString() {
        return "Font Index " + FormatUtil.formatListPretty(mRepeatingGroups);
    }

    /**
     * Mutable holder for one group. The metric fields carry data only when the group length is 28.
     */
    public static final class FNIRepeatingGroup {
        public String mCharacterGID = null;
        public int mCharacterIncrement;
        public int mAscenderHeight;
        public int mDescenderDepth;
        public int mFNMIndex;
        public int mASpace;
        public int mBSpace;
        public int mCSpace;
        public int mBaselineOffset;

        public FNIRepeatingGroup() {
        }

        public FNIRepeatingGroup(String characterGID, int characterIncrement) {
            mCharacterGID = characterGID;
            mCharacterIncrement = characterIncrement;
        }

        public FNIRepeatingGroup(String characterGID, int characterIncrement, int ascenderHeight, int descenderDepth, int fNMIndex, int aSpace, int bSpace, int cSpace, int baselineOffset) {
            super();
            mCharacterGID = characterGID;
            mCharacterIncrement = characterIncrement;
            mAscenderHeight = ascenderHeight;
            mDescenderDepth = descenderDepth;
            mFNMIndex = fNMIndex;
            mASpace = aSpace;
            mBSpace = bSpace;
            mCSpace = cSpace;
            mBaselineOffset = baselineOffset;
        }

        /**
         * Mixes the same nine fields that equals compares, using 0 for a null GID, so equal groups
         * hash alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + mASpace;
            result = prime * result + mAscenderHeight;
            result = prime * result + mBSpace;
            result = prime * result + mBaselineOffset;
            result = prime * result + mCSpace;
            result = prime * result + ((mCharacterGID == null) ? 0 : mCharacterGID.hashCode());
            result = prime * result + mCharacterIncrement;
            result = prime * result + mDescenderDepth;
            result = prime * result + mFNMIndex;
            return result;
        }

        /**
         * Compares all nine fields. The GID is compared with Objects.equals, so two groups with
         * null GIDs can still be equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            FNIRepeatingGroup other = (FNIRepeatingGroup) obj;
            return Objects.equals(mCharacterGID, other.mCharacterGID)
                    && mCharacterIncrement == other.mCharacterIncrement
                    && mAscenderHeight == other.mAscenderHeight
                    && mDescenderDepth == other.mDescenderDepth
                    && mFNMIndex == other.mFNMIndex
                    && mASpace == other.mASpace
                    && mBSpace == other.mBSpace
                    && mCSpace == other.mCSpace
                    && mBaselineOffset == other.mBaselineOffset;
        }

        @Override
        public String toString() {
            return String.format("FNIRepeatingGroup [characterGID=%s, characterIncrement=%s, ascenderHeight=%s, descenderDepth=%s, fnmIndex=%s, aSpace=%s, bSpace=%s, cSpace=%s, baselineOffset=%s]", FormatUtil.formatString(mCharacterGID), mCharacterIncrement, mAscenderHeight, mDescenderDepth, mFNMIndex, mASpace, mBSpace, mCSpace, mBaselineOffset);
        }
    }
}
