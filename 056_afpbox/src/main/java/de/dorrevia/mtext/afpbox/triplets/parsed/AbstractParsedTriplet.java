package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

/**
 * Base class for a parsed AFP triplet.
 */
public abstract class AbstractParsedTriplet {

	/**
	 * The triplet ID.
	 */
	public final int mTripletID;

	/**
	 * Protected constructor used when parsing a triplet.
	 * It validates that the given raw triplet is the one expected by the sub class.
	 *
	 * @param expectedTripletID The expected triplet ID
	 * @param rawTriplet The raw triplet
	 */
	protected AbstractParsedTriplet(int expectedTripletID, RawTriplet rawTriplet) {
		// Stores the raw ID first because this() must come first, then rejects a mismatch.
		this(rawTriplet.mTripletID);
		if (mTripletID != expectedTripletID) {
			throw new IllegalArgumentException("Attempt to construct a wrong triplet.");
		}
	}

	/**
	 * Protected constructor used when constructing a triplet.
	 *
	 * @param tripletID The triplet ID
	 */
	protected AbstractParsedTriplet(int tripletID) {
		mTripletID = tripletID;
	}

	/**
	 * Make a {@link RawTriplet} corresponding to this object.
	 *
	 * @param context
	 * 		The triplet context.
	 * @return
	 * 		The raw triplet.
	 * @throws AFPException
	 * 		If the triplet cannot be constructed.
	 */
	public final RawTriplet toRawTriplet(TripletContext context) throws AFPException {
		// Content is built with the context, whose charset decides how text triplets are encoded.
		byte[] content = makeRawTripletContent(context);
		return new RawTriplet(mTripletID, content);
	}

	/**
	 * Apply this triplet to the given triplet context.
	 * <p>
	 * This should only be overridden by certain triplet types, like the CGCSGID triplet.
	 *
	 * @param context The triplet context.
	 */
	public void applyToTripletContext(TripletContext context) {
	}

	/**
	 * Make the triplet content.
	 *
	 * @param context
	 * 		The triplet context
	 * @return
	 * 		The content.
	 * @throws AFPException
	 * 		If the triplet cannot be constructed.
	 */
	protected abstract byte[] makeRawTripletContent(TripletContext context) throws AFPException;

	/**
	 * Equal objects always share an ID, so hashing on it agrees with equals; subclasses mix their
	 * own fields in.
	 */
	@Override
	public int hashCode() {
		return mTripletID;
	}

	/**
	 * Only class and ID are compared here, so subclasses with content must also compare their
	 * fields.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		AbstractParsedTriplet other = (AbstractParsedTriplet)obj;
		return mTripletID == other.mTripletID;
	}
}
