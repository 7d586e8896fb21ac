/*
 * Holds a single one-byte value for a triplet and converts it to and from raw content. The raw
 * constructor rejects any payload that is not exactly one byte, and makeRawTripletContent writes
 * that byte back.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

public final class PagePositionInformationTriplet extends AbstractParsedTriplet {
	public int				mPGPRepeatingGroup;
	
	public PagePositionInformationTriplet(PagePositionInformationTriplet triplet) {
		this(triplet.mPGPRepeatingGroup);
	}
	
	public PagePositionInformationTriplet(int pgpRepeatingGroup) {
		super(129);
		mPGPRepeatingGroup = pgpRepeatingGroup;
	}
	
	public PagePositionInformationTriplet(RawTriplet rawTriplet) throws AFPException {
		super(129, rawTriplet);
		// Exactly one content byte is required; anything shorter or longer raises AFPDataException
		// before a field is set.
		if (rawTriplet.mContent.length != 1) {
			throw new AFPDataException("Illegal Page Position Information Triplet.");
		}
		mPGPRepeatingGroup = ByteArrayUtil.getByte(rawTriplet.mContent, 0);
	}

	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		byte[] content = new byte[1];
		// The cast keeps only the low 8 bits, so 300 is written as 44; keep the value within 0 to
		// 255 for a faithful round trip.
		content[0] = (byte) mPGPRepeatingGroup;
		return content;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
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
		return mPGPRepeatingGroup == other.mPGPRepeatingGroup;
	}

	@Override
	public String toString() {
		return String.format("Page Position Information Triplet [%s]", mPGPRepeatingGroup);
	}
}
