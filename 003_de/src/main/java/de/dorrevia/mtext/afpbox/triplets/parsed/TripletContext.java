/*
 * Holds the settings that parsing and writing triplets depend on: a structured-field type ID, the
 * charset used for text such as padded object names, and an optional repeating-group length.
 * Instances are mutable and are passed into triplet constructors and makeRawTripletContent.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;

import java.nio.charset.Charset;
import java.util.Objects;

public final class TripletContext {
    public int mTypeID;
    public Charset mCharset;
    /**
     * Stays null until TripletContextUtil copies it from a Coded Font Control structured field.
     */
    public Integer mCFIRepeatingGroupLength = null;

    /**
     * Defaults to type ID 0 and the IBM_500 charset.
     */
    public TripletContext() {
        mTypeID = 0x00;
        mCharset = AFPCharsets.IBM_500;
    }

    public TripletContext(int typeID) {
        mTypeID = typeID;
        mCharset = AFPCharsets.IBM_500;
    }

    public TripletContext(int typeID, Charset charset) {
        mTypeID = typeID;
        mCharset = charset;
    }

    /**
     * Copies all three fields and shares the Charset and Integer instances with the source.
     */
    public TripletContext(TripletContext other) {
        mTypeID = other.mTypeID;
        mCharset = other.mCharset;
        mCFIRepeatingGroupLength = other.mCFIRepeatingGroupLength;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mCharset, mTypeID, mCFIRepeatingGroupLength);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;
        TripletContext other = (TripletContext) obj;
        // Equality covers all three fields, whereas TripletContextUtil.isCompatible compares only
        // the charset.
        return (mTypeID == other.mTypeID &&
                Objects.equals(mCharset, other.mCharset) &&
                Objects.equals(mCFIRepeatingGroupLength, other.mCFIRepeatingGroupLength));
    }

    @Override
    public String toString() {
        return "TripletContext [" + SFTypeIDs.toString(mTypeID) + ", charset=" + mCharset + ", cfiRepeatingGroupLength=" + mCFIRepeatingGroupLength + "]";
    }

}
