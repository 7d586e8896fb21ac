/*
 * Represents a raw triplet that could not be parsed. It keeps the ID, a copy of the content bytes
 * and the failure, so the bytes can be written back unchanged and shown in diagnostics. toString
 * dumps the content in hex together with the exception.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Arrays;
import java.util.Objects;

/**
 * Representation of an invalid (not parseable) raw triplet.
 */
public final class InvalidTriplet extends AbstractParsedTriplet {
	
	/**
	 * Handed to the hex formatter in toString along with the content.
	 */
	private static final int MAX_DUMP_SIZE = 32;
	
	public byte[] mContent;
	public Throwable mException;
	
	public InvalidTriplet(final RawTriplet t, final Throwable exception) {
		super(t.mTripletID);
		
		// Copied so that later changes to the raw triplet's array do not alter this object;
		// makeRawTripletContent copies again on the way out.
		mContent = Arrays.copyOf(t.mContent, t.mContent.length);
		mException = exception;
	}
	
	@Override
	protected byte[] makeRawTripletContent(final TripletContext context) throws AFPException {
		return Arrays.copyOf(mContent, mContent.length);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Arrays.hashCode(mContent);
		result = prime * result + Objects.hashCode(mException);
		return result;
	}
	
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		InvalidTriplet other = (InvalidTriplet) obj;
		// Throwable does not override equals, so two instances are equal only when they hold the
		// same exception object.
		return Arrays.equals(mContent, other.mContent)
			&& Objects.equals(mException, other.mException);
	}
	
	@Override
	public String toString() {
		return String.format("Invalid Triplet X'%02x' [%s] (caused %s)", mTripletID,
			HexDataUtil.bytesToHex(mContent, MAX_DUMP_SIZE), mException);
	}
}
