package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.color.AFPProcessColor;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * Color Specification Triplet
 */
public final class ColorSpecificationTriplet extends AbstractParsedTriplet {

	public AFPProcessColor mColor;

	/**
	 * Public constructor.
	 *
	 * @param triplet
	 * 		The instance to copy.
	 */
	public ColorSpecificationTriplet(ColorSpecificationTriplet triplet) {
		this(triplet.mColor);
	}

	/**
	 * Constructor from color.
	 *
	 * @param color
	 * 		The color.
	 */
	public ColorSpecificationTriplet(AFPProcessColor color) {
		super(0x4E);
		mColor = color;
	}

	/**
	 * Construct a new Triplet from a {@link RawTriplet}.
	 *
	 * @param rawTriplet - The RawTriplet to parse.
	 * @throws AFPException - If the RawTriplet's content is illegal.
	 */
	public ColorSpecificationTriplet(RawTriplet rawTriplet) throws AFPException {
		super(0x4E, rawTriplet);
		// AFPProcessColor performs all length and format checks; this class checks none itself.
		mColor = AFPProcessColor.fromByteArray(rawTriplet.mContent);
	}

	@Override
	public byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		// Writes the color's own byte form, so it should mirror fromByteArray for a round trip.
		return mColor.toByteArray();
	}

	/**
	 * The ID is left out of the hash, which remains consistent because equals also requires the
	 * same class and ID.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(mColor);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!super.equals(obj) || getClass() != obj.getClass()) {
			return false;
		}

		ColorSpecificationTriplet other = (ColorSpecificationTriplet)obj;
		return Objects.equals(mColor, other.mColor);
	}

	@Override
	public String toString() {
		return "Color Specification Triplet [" + mColor + "]";
	}
}
