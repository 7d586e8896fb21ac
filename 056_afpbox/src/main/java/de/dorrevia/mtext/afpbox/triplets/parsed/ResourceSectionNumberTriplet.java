/*
 * Wraps a single section number byte as triplet content, reading it from a one-byte raw payload
 * and writing it back as one byte.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

public final class ResourceSectionNumberTriplet extends AbstractParsedTriplet {
	/**
	 * Taken from byte 0 of the payload when parsed; it is not range-checked when set through the
	 * int constructor.
	 */
	public int mSectionNumber;
	
	public ResourceSectionNumberTriplet(ResourceSectionNumberTriplet triplet) {
		this(triplet.mSectionNumber);
	}
	
	public ResourceSectionNumberTriplet(int sectionNumber) {
		super(37);
		mSectionNumber = sectionNumber;
	}
	
	public ResourceSectionNumberTriplet(RawTriplet rawTriplet) throws AFPException {
		super(37, rawTriplet);
		// Any payload length but 1 fails with AFPDataException, so a parsed instance always came
		// from exactly one byte.
		if (rawTriplet.mContent.length != 1) {
			throw new AFPDataException("Illegal Resource Section Number Triplet.");
		}
		mSectionNumber = ByteArrayUtil.getByte(rawTriplet.mContent, 0);
	}

	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		byte[] content = new byte[1];
		// Only the low 8 bits survive the cast: 256 is written as 0, so values outside 0 to 255 do
		// not round trip.
		content[0] = (byte) mSectionNumber;
		return content;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + mSectionNumber;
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
		ResourceSectionNumberTriplet other = (ResourceSectionNumberTriplet) obj;
		return mSectionNumber == other.mSectionNumber;
	}
	
	@Override
	public String toString() {
		return "Resource Section Number Triplet [" + mSectionNumber + "]";
	}
}
