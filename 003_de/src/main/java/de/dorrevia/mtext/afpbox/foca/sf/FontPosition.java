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
 * The Font Position (X'D3AC89') structured field is used to describe vertical escapement below the
 * baseline for fonts and coded fonts, the height above the baseline for fonts and coded fonts, and
 * position and width of the underscore and hyphen characters.
 */
public final class FontPosition extends AbstractParsedStructuredField {
    /**
     * The font control field FNC associated with this FNP.
     */
    public FontControl mFontControl;
    /**
     * Lists the font position data points for each font included in the font control section (see
     * FNC). Like the FNC, repeating groups should be listed in the same order as the corresponding
     * fonts in the MCF.
     */
    public List<FNPRepeatingGroup> mRepeatingGroups;

    /**
     * Creates the FNP.
     *
     * @param fontControl converted FNC
     * @param repeatingGroups the repeating groups
     */
    public FontPosition(FontControl fontControl, List<FNPRepeatingGroup> repeatingGroups) {
        super(0xD3AC89);
        this.mFontControl = fontControl;
        this.mRepeatingGroups = repeatingGroups;
    }

    /**
     * Converts the field.
     *
     * @param sfAccessor structured field from parser
     * @param fontControl converted FNC
     */
    public FontPosition(StructuredFieldAccessor sfAccessor, FontControl fontControl)
            throws IOException {
        super(0xD3AC89, sfAccessor);

        // This must be assigned before the loop, because every group read takes its length from
        // this FNC.
        this.mFontControl = fontControl;

        TripletContext tripletContext = sfAccessor.getTripletContext();
        DataInputStream dataIn = new DataInputStream(sfAccessor.getSegmentedDataAsStream());
        try {
            this.mRepeatingGroups = new ArrayList<FNPRepeatingGroup>();

            FNPRepeatingGroup repeatingGroup;
            // Groups are read back to back until the data runs out. Empty data gives an empty
            // list.
            while ((repeatingGroup = readRepeatingGroup(dataIn, tripletContext)) != null) {
                this.mRepeatingGroups.add(repeatingGroup);
            }
        }
        catch (EOFException e) {
            // A last group that is only partly present ends up here.
            throw new AFPDataException("Error reading Font Position: Invalid length.");
        }
    }

    // helper method for reading an FNP repeating group
    private FNPRepeatingGroup readRepeatingGroup(DataInputStream dataIn,
        TripletContext tripletContext) throws IOException {
        int noOfBytes = this.mFontControl.mFNPRepeatingGroupLength;
        // A group must be exactly 22 bytes, because the fixed offsets reach byte 21 (the word at
        // offset 20). The length is checked before any data is read, so a bad FNC length fails
        // even when the field has no data.
        validateRepeatingGroupLength(noOfBytes);

        byte[] data = new byte[noOfBytes];
        int noOfBytesRead = StreamUtil.readUntilDone(dataIn, data);
        // Reading zero bytes means the data ended exactly on a group boundary, which ends the
        // loop. A partial group means the field is truncated and is reported as a length error.
        if (noOfBytesRead <= 0) {
            // no more repeating groups
            return null;
        }
        else if (noOfBytesRead < noOfBytes) {
            throw new EOFException();
        }

        FNPRepeatingGroup repeatingGroup = new FNPRepeatingGroup();
        // On read, both height fields pass through AFPSpecialValues with 0 and null. On write,
        // they pass through with null and 0. Keep the two directions matching so a read followed
        // by a write gives the same bytes.
        repeatingGroup.mLowercaseHeight = AFPSpecialValues
                .replace(ByteArrayUtil.getShort(data, 2), 0, null);
        repeatingGroup.mCapitalMHeight = AFPSpecialValues
                .replace(ByteArrayUtil.getShort(data, 4), 0, null);
        // The ascender and descender heights are taken as they are. They get no special-value
        // mapping, unlike the two heights above.
        repeatingGroup.mMaxAscenderHeight = ByteArrayUtil.getShort(data, 6);
        repeatingGroup.mMaxDescenderHeight = ByteArrayUtil.getShort(data, 8);
        // Bytes 17 to 19 hold the underscore width as an unsigned fixed-point value with eight
        // fractional bits. For example, the raw value 0x000180 (384) becomes 1.5.
        repeatingGroup.mUnderscoreWidth = ByteArrayUtil.get3BytesUnsigned(data, 17) / 256d;
        repeatingGroup.mUnderscorePosition = ByteArrayUtil.getShort(data, 20);

        return repeatingGroup;
    }

    @Override
    protected StructuredField internalToRawStructuredField(TripletContext tripletContext)
            throws AFPException {
        byte[] data;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            try (DataOutputStream out = new DataOutputStream(baos)) {
                for (FNPRepeatingGroup repeatingGroup : this.mRepeatingGroups) {
                    writeRepeatingGroup(out, tripletContext, repeatingGroup);
                }
            }
            // The bytes are taken only after the DataOutputStream has been closed, because closing
            // flushes it into baos.
            data = baos.toByteArray();
        }
        catch (IOException e) {
            // The ByteArrayOutputStream is not supposed to throw an exception so this should
            // never happen.
            throw new IllegalStateException("Corrupted code.");
        }

        return new StructuredField(0xD3AC89, 0, null, data);
    }

    private void writeRepeatingGroup(DataOutputStream out, TripletContext tripletContext,
            FNPRepeatingGroup repeatingGroup) throws IOException {
        // The same 22-byte rule as on read applies, so an FNC with any other length cannot be
        // written.
        int noOfBytes = this.mFontControl.mFNPRepeatingGroupLength;
        validateRepeatingGroupLength(noOfBytes);

        byte[] data = new byte[noOfBytes];
        ByteArrayUtil.setWord(data, 2, AFPSpecialValues
                .replace(repeatingGroup.mLowercaseHeight, null, 0).intValue());
        ByteArrayUtil.setWord(data, 4, AFPSpecialValues
                .replace(repeatingGroup.mCapitalMHeight, null, 0).intValue());
        ByteArrayUtil.setWord(data, 6, repeatingGroup.mMaxAscenderHeight);
        ByteArrayUtil.setWord(data, 8, repeatingGroup.mMaxDescenderHeight);

        // Byte 15 is always written as 1 but is never read back. Every byte not set here stays
        // zero: bytes 0 and 1, bytes 10 to 14, and byte 16.
        ByteArrayUtil.setByte(data, 15, 1);

        // This is the inverse of the read conversion, rounded to the nearest 1/256. A width of 1.5
        // is written as 384.
        ByteArrayUtil.set3Bytes(data, 17, (int)Math.round(repeatingGroup.mUnderscoreWidth * 256d));
        ByteArrayUtil.setWord(data, 20, repeatingGroup.mUnderscorePosition);

        out.write(data);
    }

    private void validateRepeatingGroupLength(int noOfBytes) throws AFPDataException {
        if (noOfBytes != 22) {
            throw new AFPDataException("Error reading Font Position: Invalid repeating group "
                + "length.");
        }
    }

    @Override
    public String toString() {
        return "Font Position " + FormatUtil.formatListPretty(this.mRepeatingGroups);
    }

    /**
     * Contains the FNP value of a single font with the same position in the FNC.
     */
    public static final class FNPRepeatingGroup {
        /**
         * Distance of the lowercase x character baseline measured at the character cell origin.
         */
        public Integer mLowercaseHeight;
        /**
         * Distance of the uppercase M character baseline measured at the character cell origin.
         */
        public Integer mCapitalMHeight;
        /**
         * Maximum distance of the ascending characters measured from the character cell origin.
         */
        public int mMaxAscenderHeight;
        /**
         * Maximum distance of the descending characters measured from the character cell origin.
         */
        public int mMaxDescenderHeight;
        /**
         * Defines the width of the underscore character. A value of zero defines that the width is
         * designed by the character itself.
         */
        public double mUnderscoreWidth;
        /**
         * Defines the position of the underscore character. The position is the distance from the
         * baseline to the underscore. A negative value indicates an offset below the baseline.
         */
        public int mUnderscorePosition;

        public FNPRepeatingGroup() {
        }

        public FNPRepeatingGroup(Integer lowercaseHeight, Integer capitalMHeight,
                int maxAscenderHeight, int maxDescenderHeight, double underscoreWidth,
                int underscorePosition) {
            super();
            this.mLowercaseHeight = lowercaseHeight;
            this.mCapitalMHeight = capitalMHeight;
            this.mMaxAscenderHeight = maxAscenderHeight;
            this.mMaxDescenderHeight = maxDescenderHeight;
            this.mUnderscoreWidth = underscoreWidth;
            this.mUnderscorePosition = underscorePosition;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result
                    + ((this.mCapitalMHeight == null) ? 0 : this.mCapitalMHeight.hashCode());
            result = prime * result
                    + ((this.mLowercaseHeight == null) ? 0 : this.mLowercaseHeight.hashCode());
            result = prime * result + this.mMaxAscenderHeight;
            result = prime * result + this.mMaxDescenderHeight;
            result = prime * result + this.mUnderscorePosition;
            long temp;
            temp = Double.doubleToLongBits(this.mUnderscoreWidth);
            result = prime * result + (int)(temp ^ (temp >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            FNPRepeatingGroup other = (FNPRepeatingGroup)obj;
            if (!Objects.equals(this.mLowercaseHeight, other.mLowercaseHeight)) {
                return false;
            }
            if (!Objects.equals(this.mCapitalMHeight, other.mCapitalMHeight)) {
                return false;
            }
            if (this.mMaxAscenderHeight != other.mMaxAscenderHeight) {
                return false;
            }
            if (this.mMaxDescenderHeight != other.mMaxDescenderHeight) {
                return false;
            }
            if (this.mUnderscoreWidth != other.mUnderscoreWidth) {
                return false;
            }
            if (this.mUnderscorePosition != other.mUnderscorePosition) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return String.format("FNPRepeatingGroup [lowercaseHeight=%s, capitalMHeight=%s, "
                    + "maxAscenderHeight=%s, maxDescenderHeight=%s, underscoreWidth=%s, "
                    + "underscorePosition=%s]", this.mLowercaseHeight, this.mCapitalMHeight,
                    this.mMaxAscenderHeight, this.mMaxDescenderHeight, this.mUnderscoreWidth,
                    this.mUnderscorePosition);
        }
    }
}
