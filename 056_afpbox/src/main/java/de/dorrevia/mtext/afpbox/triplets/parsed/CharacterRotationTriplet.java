package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * Built in triplet: 38 (0x26)
 */
public final class CharacterRotationTriplet extends AbstractParsedTriplet {

	public AFPRotation mRotation;

	/**
	 * Copy constructor.
	 */
	public CharacterRotationTriplet(CharacterRotationTriplet triplet) {
		this(triplet.mRotation);
	}

	/**
	 * Construct with a given rotation.
	 *
	 * @param rotation The rotation.
	 */
	public CharacterRotationTriplet(AFPRotation rotation) {
		super(0x26);
		mRotation = rotation;
	}

	/**
	 * Construct a new Triplet from a {@link RawTriplet}.
	 *
	 * @param rawTriplet - Raw AFP triplet to parse
	 * @throws AFPException - If the RawTriplet's content is illegal.
	 */
	public CharacterRotationTriplet(RawTriplet rawTriplet) throws AFPException {
		super(0x26, rawTriplet);
		// Content is exactly one 2-byte rotation word.
		if (rawTriplet.mContent.length != 2) {
			throw new AFPDataException("Illegal Character Rotation Triplet.");
		}
		// fromRaw returns null for an unrecognised word, and that is rejected here, so a parsed
		// triplet always has a rotation.
		mRotation = AFPRotation.fromRaw(ByteArrayUtil.getWord(rawTriplet.mContent, 0));
		if (mRotation == null) {
			throw new AFPDataException("Invalid Character Rotation Triplet");
		}
	}

	/**
	 * mRotation must be non-null here and in hashCode, or they throw.
	 */
	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		byte[] content = new byte[2];
		ByteArrayUtil.setWord(content, 0, mRotation.toRaw());
		return content;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Uses the rotation's own hash, so a null rotation fails here even though equals tolerates
		// null.
		result = prime * result + mRotation.hashCode();
		return result;
	}

	/**
	 * Test equality of this and another object.
	 *
	 * @param obj
	 * 		The other object.
	 * @return True if the objects are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}

		if (!super.equals(obj) || getClass() != obj.getClass()) {
			return false;
		}

		CharacterRotationTriplet other = (CharacterRotationTriplet)obj;
		return Objects.equals(mRotation, other.mRotation);
	}

	@Override
	public String toString() {
		return "Character Rotation Triplet [" + mRotation + "]";
	}
}
