/*
 * Carries the settings that triplets need while they are parsed or encoded: a type ID, the charset
 * used for text fields such as object names, and an optional CFI repeating group length.
 * Constructors without a charset parameter default to AFPCharsets.IBM_500, and the copy
 * constructor takes over all three fields.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.common.AFPCharsets;
import de.dorrevia.mtext.afpbox.sf.raw.SFTypeIDs;

import java.nio.charset.Charset;
import java.util.Objects;

public final class TripletContext {
	public int		mTypeID;
	public Charset	mCharset;
	/**
	 * Null means no repeating group length is set; every constructor except the copy constructor
	 * starts it as null.
	 */
	public Integer	mCFIRepeatingGroupLength;
	
	public TripletContext() {
		mTypeID = 0;
		mCharset = AFPCharsets.IBM_500;
		mCFIRepeatingGroupLength = null;
	}
	
	public TripletContext(int typeID) {
		mTypeID = typeID;
		mCharset = AFPCharsets.IBM_500;
		mCFIRepeatingGroupLength = null;
	}
	
	public TripletContext(int typeID,
							Charset charset) {
		mTypeID = typeID;
		mCharset = charset;
		mCFIRepeatingGroupLength = null;
	}
	
	public TripletContext(TripletContext tripletContext) {
		mTypeID = tripletContext.mTypeID;
		mCharset = tripletContext.mCharset;
		mCFIRepeatingGroupLength = tripletContext.mCFIRepeatingGroupLength;
	}

	@Override
	public int hashCode() {
		return Objects.hash(mCharset, mTypeID, mCFIRepeatingGroupLength);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		TripletContext other = (TripletContext) obj;
		// All three fields take part, matching hashCode.
		return mTypeID == other.mTypeID &&
				Objects.equals(mCharset, other.mCharset) && 
				Objects.equals(mCFIRepeatingGroupLength, other.mCFIRepeatingGroupLength);
	}

	@Override
	public String toString() {
		return "TripletContext [" + SFTypeIDs.toString(mTypeID) + ", charset=" + mCharset + 
				", cfiRepeatingGroupLength=" + mCFIRepeatingGroupLength + "]";
	}
}
