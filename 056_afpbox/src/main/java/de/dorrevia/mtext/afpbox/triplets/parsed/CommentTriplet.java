package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * Built in triplet: 101 (0x65)
 */
public final class CommentTriplet extends AbstractParsedTriplet {
	/**
	 * The comment text, decoded with the context's character set.
	 */
	public String mComment;

	public CommentTriplet(CommentTriplet triplet) {
		this(triplet.mComment);
	}

	public CommentTriplet(String comment) {
		super(0x65);
		mComment = comment;
	}

	/**
	 * Construct a new Triplet from a RawTriplet.
	 *
	 * @param rawTriplet - Raw AFP triplet.
	 * @param context    - The TripletContext.
	 * @throws AFPException - If the RawTriplet's content is illegal.
	 */
	public CommentTriplet(RawTriplet rawTriplet, TripletContext context) throws AFPException {
		super(0x65, rawTriplet);
		// Content must hold at least one byte; an empty comment cannot be parsed.
		if (rawTriplet.mContent.length < 1) {
			throw new AFPDataException("Illegal Comment Triplet.");
		}
		// The whole content is text decoded with the context charset, so it depends on a preceding
		// CGCSGID triplet.
		mComment = new String(rawTriplet.mContent, context.mCharset);
	}

	@Override
	public byte[] makeRawTripletContent(TripletContext context) throws AFPException {
		// Encoded with the charset in effect at write time, which may differ from the one used
		// when it was parsed.
		return mComment.getBytes(context.mCharset);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hash(mComment);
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

		CommentTriplet other = (CommentTriplet)obj;
		return Objects.equals(mComment, other.mComment);
	}

	@Override
	public String toString() {
		return "Comment Triplet ['" + mComment + "']";
	}
}
