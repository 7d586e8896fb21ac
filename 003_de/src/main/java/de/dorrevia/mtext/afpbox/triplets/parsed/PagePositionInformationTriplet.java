/*
 * Models a triplet whose one-byte content holds a PGP repeating group value, and converts it
 * between that byte and an int field.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

public final class PagePositionInformationTriplet extends AbstractParsedTriplet {

	public int mPGPRepeatingGroup;

	public PagePositionInformationTriplet(PagePositionInformationTriplet triplet) {
		this(triplet.mPGPRepeatingGroup);
	}

	/**
	 * The value is not range-checked here; it is truncated only when the content is built.
	 */
	public PagePositionInformationTriplet(int pgpRepeatingGroup) {
		super(129);
		mPGPRepeatingGroup = pgpRepeatingGroup;
	}

	public PagePositionInformationTriplet(RawTriplet rawTriplet) throws AFPException {
		super(129, rawTriplet);

		if (rawTriplet.mContent.length != 1) {
			throw new AFPDataException("Illegal Page Position Information Triplet.");
		}

		mPGPRepeatingGroup = ByteArrayUtil.getByte(rawTriplet.mContent, 0);
	}

	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		byte[] dst = new byte[1];
		// The cast keeps only the low 8 bits, so a value of 300 is written as the byte 44.
		dst[0] = (byte) mPGPRepeatingGroup;
		return dst;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Mixes the base hash with the one field, matching the fields that equals compares.
		result = prime * result + mPGPRepeatingGroup;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj) || getClass() != obj.getClass()) {
			return false;
		}
		PagePositionInformationTriplet other = (PagePositionInformationTriplet) obj;
		if (mPGPRepeatingGroup != other.mPGPRepeatingGroup) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return String.format("Page Position Information Triplet [%s]", mPGPRepeatingGroup);
	}
}
