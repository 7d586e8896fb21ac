/*
 * Stores inline and baseline rotations and converts them to and from a four-byte triplet payload.
 * The inline rotation sits in the word at offset 0 and the baseline rotation in the word at offset
 * 2. Each word is decoded with AFPRotation.fromRaw and encoded with toRaw.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

public final class TextOrientationTriplet extends AbstractParsedTriplet {

	public AFPRotation mRotationInline;
	public AFPRotation mRotationBaseline;

	public TextOrientationTriplet(TextOrientationTriplet triplet) {
		this(triplet.mRotationInline, triplet.mRotationBaseline);
	}
	
	/**
	 * Neither rotation is checked for null, yet makeRawTripletContent and hashCode call methods on
	 * both, so callers must pass non-null values.
	 */
	public TextOrientationTriplet(AFPRotation rawRotationInline, AFPRotation rawRotationBaseline) {
		super(29);
		mRotationInline = rawRotationInline;
		mRotationBaseline = rawRotationBaseline;
	}

	public TextOrientationTriplet(RawTriplet rawTriplet) throws AFPException {
		super(29, rawTriplet);
		// Exactly two words are required; a payload of any other length is rejected.
		if (rawTriplet.mContent.length != 4) {
			throw new AFPDataException("Illegal Text Orientation Triplet.");
		}
		mRotationInline = AFPRotation.fromRaw(ByteArrayUtil.getWord(rawTriplet.mContent, 0));
		mRotationBaseline = AFPRotation.fromRaw(ByteArrayUtil.getWord(rawTriplet.mContent, 2));
	}

	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		byte[] content = new byte[4];
		ByteArrayUtil.setWord(content, 0, mRotationInline.toRaw());
		ByteArrayUtil.setWord(content, 2, mRotationBaseline.toRaw());
		return content;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Baseline is mixed in before inline. equals compares the same two fields, which keeps the
		// hash consistent with it.
		result = prime * result + mRotationBaseline.hashCode();
		result = prime * result + mRotationInline.hashCode();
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
		TextOrientationTriplet other = (TextOrientationTriplet) obj;
		return Objects.equals(mRotationBaseline, other.mRotationBaseline) 
				&& Objects.equals(mRotationInline, other.mRotationInline);
	}

	@Override
	public String toString() {
		return "Text Orientation Triplet [inline=" + mRotationInline + ", baseline=" + mRotationBaseline + "]";
	}
}
