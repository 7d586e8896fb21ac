/*
 * Abstract base for finishing operation triplets; both constructors only pass through to
 * AbstractParsedTriplet, which checks a raw triplet's ID against the expected one.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

/**
 * Base class for Finishing Operation triplets.
 */
public abstract class AbstractFinishingOperationTriplet extends AbstractParsedTriplet {
	public AbstractFinishingOperationTriplet(int expectedTripletID, RawTriplet rawTriplet) {
		super(expectedTripletID, rawTriplet);
	}

	public AbstractFinishingOperationTriplet(int tripletID) {
		super(tripletID);
	}
}
