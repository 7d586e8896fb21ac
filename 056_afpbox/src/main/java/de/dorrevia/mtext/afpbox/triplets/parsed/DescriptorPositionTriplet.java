/*
 * Wraps the one-byte descriptor position ID of triplet 0x43. Parsing reads that single content
 * byte, and writing produces a one-byte array. Equality and hashing combine the triplet ID with
 * the position value.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

/**
 * Built in triplet: 67 (0x43)
 */
public final class DescriptorPositionTriplet extends AbstractParsedTriplet {
	public int mDescriptorPositionID;

	public DescriptorPositionTriplet(DescriptorPositionTriplet triplet) {
		this(triplet.mDescriptorPositionID);
	}

	public DescriptorPositionTriplet(int descriptorPositionID) {
		super(0x43);
		mDescriptorPositionID = descriptorPositionID;
	}

	/**
	 * Construct a new Triplet from a {@link RawTriplet}.
	 *
	 * @param rawTriplet - The RawTriplet to parse.
	 * @throws AFPException - If the RawTriplet's content is illegal.
	 */
	public DescriptorPositionTriplet(RawTriplet rawTriplet) throws AFPException {
		super(0x43, rawTriplet);
		// Content must be exactly one byte; both empty and longer content are rejected.
		if (rawTriplet.mContent.length != 1) {
			throw new AFPDataException("Illegal Descriptor Position Triplet.");
		}

		mDescriptorPositionID = ByteArrayUtil.getByte(rawTriplet.mContent, 0);
	}

	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		byte[] content = new byte[1];
		// The cast keeps only the low 8 bits of the int; for example, 0x101 is written as 0x01.
		content[0] = (byte)mDescriptorPositionID;
		return content;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Combines the triplet ID hash with the position ID, the same value that equals compares.
		result = prime * result + mDescriptorPositionID;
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

		DescriptorPositionTriplet other = (DescriptorPositionTriplet)obj;
		return mDescriptorPositionID == other.mDescriptorPositionID;
	}


	@Override
	public String toString() {
		// %02x prints lowercase hex padded to at least two digits; for example, position 5 prints
		// as X'05'.
		return String.format("Descriptor Position Triplet [X'%02x']", mDescriptorPositionID);
	}
}
