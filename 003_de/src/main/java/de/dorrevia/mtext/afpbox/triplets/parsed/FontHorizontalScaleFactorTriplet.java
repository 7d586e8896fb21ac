/*
 * Wraps the Font Horizontal Scale Factor triplet, a single two-byte scale value. The raw
 * constructor requires exactly two content bytes and a positive value, while the int constructor
 * stores any value unchecked. makeRawTripletContent writes the value back as one word, and equals
 * and hashCode combine it with the base class's result.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

/**
 * Font Horizontal Scale Factor Triplet X'5D'.
 * 
 * Content: 2 byte horizontal scale factor, which must be positive.
 */
public final class FontHorizontalScaleFactorTriplet extends AbstractParsedTriplet {
	
	public int mHorizontalScale;
	
	public FontHorizontalScaleFactorTriplet(final FontHorizontalScaleFactorTriplet t) {
		this(t.mHorizontalScale);
	}
	
	public FontHorizontalScaleFactorTriplet(final int horizontalScale) {
		super(93);
		
		mHorizontalScale = horizontalScale;
	}
	
	public FontHorizontalScaleFactorTriplet(final RawTriplet t) throws AFPException {
		super(93, t);
		
		// Any length other than two is rejected before the word is read.
		if (t.mContent.length != 2)
			throw new AFPDataException("Illegal Font Horizontal Scale Factor Triplet.");
		mHorizontalScale = ByteArrayUtil.getWord(t.mContent, 0);
		// A zero word fails here, so every parsed instance holds a scale of at least 1.
		if (mHorizontalScale <= 0)
			throw new AFPDataException(
				"Illegal Font Horizontal Scale Factor Triplet: Invalid horizontal scale value.");
	}
	
	@Override
	protected byte[] makeRawTripletContent(final TripletContext context) throws AFPException {
		byte[] content = new byte[2];
		ByteArrayUtil.setWord(content, 0, mHorizontalScale);
		return content;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + mHorizontalScale;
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
		FontHorizontalScaleFactorTriplet other = (FontHorizontalScaleFactorTriplet) obj;
		return mHorizontalScale == other.mHorizontalScale;
	}
	
	@Override
	public String toString() {
		return "Font Horizontal Scale Factor Triplet [" + mHorizontalScale + "]";
	}
}
