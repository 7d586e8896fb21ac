/*
 * Parses and writes a structured field made of fixed 22-byte repeating groups, each holding font
 * height values and underscore width and position. The group length comes from the FontControl
 * passed to either constructor. Both reading and writing depend on that shared object, and any
 * length other than 22 is rejected. Parsing reads groups from the field's segmented data until the
 * stream runs out, and internalToRawStructuredField writes the list back in the same byte layout.
 * Only offsets 2 to 9 and 17 to 21 are read and written, plus byte 15 on write; every other byte
 * is left zero.
 */
package de.dorrevia.mtext.afpbox.foca.sf;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.AFPSpecialValues;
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
 * Font Position Structured Field.
 */
public final class FontPosition extends AbstractParsedStructuredField {

    /**
     * Supplies mFNPRepeatingGroupLength, which is read for every group parsed or written, so it
     * must be non-null before either step runs.
     */
    public FontControl mFontControl;

    /**
     * Groups in stream order. The value constructor stores the caller's list itself, so later
     * changes to that list show up here and in the written output.
     */
    public List<FNPRepeatingGroup> mRepeatingGroups;

    /**
     * Builds the field from known values without checking them; the group length is only validated
     * when the field is written.
     */
    public FontPosition(FontControl fontControl, List<FNPRepeatingGroup> repeatingGroups) {
        super(13872265);
        mFontControl = fontControl;
        mRepeatingGroups = repeatingGroups;
    }

    /**
     * mFontControl is assigned before the loop because readRepeatingGroup takes the group length
     * from it. The loop ends when a read returns no bytes, so empty data yields an empty list. A
     * trailing partial group raises EOFException, which is turned into AFPDataException here.
     */
    public FontPosition(StructuredFieldAccessor acc, FontControl fontControl) throws IOException {
        super(13872265, acc);
        mFontControl = fontControl;
        TripletContext tripletContext = acc.getTripletContext();

        DataInputStream dis = new DataInputStream(acc.getSegmentedDataAsStream());
        try {
            mRepeatingGroups = new ArrayList<>();
            FNPRepeatingGroup rg;
            while ((rg = readRepeatingGroup(dis, tripletContext)) != null) {
                mRepeatingGroups.add(rg);
            }
        } catch (EOFException e) {
            throw new AFPDataException("Error reading Font Position: Invalid length.");
        }
    }

    /**
     * Returns null at end of stream, otherwise one group decoded from rgLen bytes. The length is
     * validated before anything is read, so a wrong length fails even when no data follows.
     */
    private FNPRepeatingGroup readRepeatingGroup(DataInputStream dis, TripletContext tripletContext)
            throws IOException {
        final int rgLen = mFontControl.mFNPRepeatingGroupLength;
        validateRepeatingGroupLength(rgLen);

        byte[] data = new byte[rgLen];
        int read = StreamUtil.readUntilDone(dis, data);
        // Zero or fewer bytes counts as a clean end. Between 1 and 21 bytes means the data stopped
        // partway through a group.
        if (read <= 0) {
            return null;
        }
        if (read < rgLen) {
            throw new EOFException();
        }

        FNPRepeatingGroup rg = new FNPRepeatingGroup();
        // Both heights are 2-byte words at offsets 2 and 4. The replace call here passes 0 and
        // null, and the write side passes null and 0, so the two directions mirror each other.
        rg.mLowercaseHeight = AFPSpecialValues.replace(ByteArrayUtil.getShort(data, 2), 0, null);
        rg.mCapitalMHeight = AFPSpecialValues.replace(ByteArrayUtil.getShort(data, 4), 0, null);
        rg.mMaxAscenderHeight = ByteArrayUtil.getShort(data, 6);
        rg.mMaxDescenderHeight = ByteArrayUtil.getShort(data, 8);

        // The 3 bytes at offsets 17 to 19 are fixed point with 8 fraction bits. For example, raw
        // 384 gives 384 / 256.0 = 1.5.
        rg.mUnderscoreWidth = ByteArrayUtil.get3BytesUnsigned(data, 17) / 256.0;
        rg.mUnderscorePosition = ByteArrayUtil.getShort(data, 20);

        return rg;
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext tripletContext) throws AFPException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try (DataOutputStream dos = new DataOutputStream(baos)) {
            // An empty group list produces an empty data array.
            for (FNPRepeatingGroup rg : mRepeatingGroups) {
                writeRepeatingGroup(dos, tripletContext, rg);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Corrupted code.");
        }

        return new StructuredField(13872265, 0, null, baos.toByteArray());
    }

    private void writeRepeatingGroup(DataOutputStream os, TripletContext tripletContext, FNPRepeatingGroup rg)
            throws IOException {
        final int rgLen = mFontControl.mFNPRepeatingGroupLength;
        validateRepeatingGroupLength(rgLen);

        // A new array is all zero, so bytes 0, 1, 10 to 14 and 16, which are not set below, are
        // written as zero. Whatever those bytes held when the field was parsed is not kept.
        byte[] data = new byte[rgLen];
        ByteArrayUtil.setWord(data, 2, AFPSpecialValues.replace(rg.mLowercaseHeight, null, 0));
        ByteArrayUtil.setWord(data, 4, AFPSpecialValues.replace(rg.mCapitalMHeight, null, 0));
        ByteArrayUtil.setWord(data, 6, rg.mMaxAscenderHeight);
        ByteArrayUtil.setWord(data, 8, rg.mMaxDescenderHeight);
        // Byte 15 is always written as 1, although parsing never reads it.
        ByteArrayUtil.setByte(data, 15, 1);

        // Reverses the read scaling: 1.5 * 256 = 384. Math.round picks the nearest step for widths
        // that are not multiples of 1/256.
        ByteArrayUtil.set3Bytes(data, 17, (int)Math.round(rg.mUnderscoreWidth * 256));
        ByteArrayUtil.setWord(data, 20, rg.mUnderscorePosition);
        os.write(data);
    }

    /**
     * Used by both read and write. 22 bytes reaches exactly to the last field, whose word at
     * offset 20 ends at byte 21.
     */
    private void validateRepeatingGroupLength(int rgLen) throws AFPDataException {
        if (rgLen != 22) {
            throw new AFPDataException("Error reading Font Position: Invalid repeating group length.");
        }
    }

    @Override
    public String toString() {
        return "Font Position " + FormatUtil.formatListPretty(mRepeatingGroups);
    }

    // -----------------------------------------------------------------------------------------------------------------
    public static final class FNPRepeatingGroup {

        /**
         * May be null; in that case it is written through replace with null and 0.
         */
        public Integer mLowercaseHeight;

        public Integer mCapitalMHeight;

        public int     mMaxAscenderHeight;

        public int     mMaxDescenderHeight;

        /**
         * Stored in units of 1/256 and limited by the 3-byte field.
         */
        public double  mUnderscoreWidth;

        public int     mUnderscorePosition;

        public FNPRepeatingGroup() {
        }

        public FNPRepeatingGroup(Integer lowercaseHeight, Integer capitalMHeight, int maxAscenderHeight,
                int maxDescenderHeight, double underscoreWidth, int underscorePosition) {
            mLowercaseHeight = lowercaseHeight;
            mCapitalMHeight = capitalMHeight;
            mMaxAscenderHeight = maxAscenderHeight;
            mMaxDescenderHeight = maxDescenderHeight;
            mUnderscoreWidth = underscoreWidth;
            mUnderscorePosition = underscorePosition;
        }

        /**
         * Folds each field in with multiplier 31. Null heights add 0, and the double is mixed in
         * through its bit pattern, with the upper and lower 32 bits XORed.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((mCapitalMHeight == null) ? 0 : mCapitalMHeight.hashCode());
            result = prime * result + ((mLowercaseHeight == null) ? 0 : mLowercaseHeight.hashCode());
            result = prime * result + mMaxAscenderHeight;
            result = prime * result + mMaxDescenderHeight;
            result = prime * result + mUnderscorePosition;
            long temp;
            temp = Double.doubleToLongBits(mUnderscoreWidth);
            result = prime * result + (int)(temp ^ (temp >>> 32));
            return result;
        }

        /**
         * Requires an exact class match. The boxed heights are compared with Objects.equals, so
         * two nulls count as equal.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null || getClass() != obj.getClass()) {
                return false;
            }
            FNPRepeatingGroup other = (FNPRepeatingGroup)obj;
            return Objects.equals(mLowercaseHeight, other.mLowercaseHeight)
                    && Objects.equals(mCapitalMHeight, other.mCapitalMHeight)
                    && mMaxAscenderHeight == other.mMaxAscenderHeight
                    && mMaxDescenderHeight == other.mMaxDescenderHeight
                    && mUnderscoreWidth == other.mUnderscoreWidth
                    && mUnderscorePosition == other.mUnderscorePosition;
        }

        @Override
        public String toString() {
            return String.format(
                    "FNPRepeatingGroup [lowercaseHeight=%s, capitalMHeight=%s, maxAscenderHeight=%s, "
                            + "maxDescenderHeight=%s, underscoreWidth=%s, underscorePosition=%s]",
                    mLowercaseHeight, mCapitalMHeight, mMaxAscenderHeight, mMaxDescenderHeight, mUnderscoreWidth,
                    mUnderscorePosition);
        }
    }
}
