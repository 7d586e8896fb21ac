/*
 * Reads and writes a triplet whose whole content is one two-byte word, the horizontal scale. The
 * parsing constructor requires exactly two bytes and rejects a scale of zero or below. The value
 * constructor and makeRawTripletContent do no range check, so they write whatever int was stored
 * into the word.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

/**
 * Implementation of a &apos;Font Horizontal Scale Factor&apos; triplet.
 */
public final class FontHorizontalScaleFactorTriplet extends AbstractParsedTriplet {
    //==[ Instance fields ]============================================================================================

    public int mHorizontalScale;

    //==[ Constructors ]===============================================================================================

    public FontHorizontalScaleFactorTriplet(final FontHorizontalScaleFactorTriplet triplet) {
        // The copy constructor delegates to the value constructor and so skips the positive-scale
        // check that only the parsing constructor makes.
        this(triplet.mHorizontalScale);
    }

    public FontHorizontalScaleFactorTriplet(final int horizontalScale) {
        super(93);
        this.mHorizontalScale = horizontalScale;
    }

    public FontHorizontalScaleFactorTriplet(final RawTriplet rawTriplet) throws AFPException {
        super(93, rawTriplet);
        // Any content length other than 2 is rejected before the word is read, so getWord never
        // reads past the end.
        if (rawTriplet.mContent.length != 2) {
            throw new AFPDataException("Illegal Font Horizontal Scale Factor Triplet.");
        }
        this.mHorizontalScale = ByteArrayUtil.getWord(rawTriplet.mContent, 0);
        // A scale read as 0 is refused here, while the value constructor accepts 0.
        if (this.mHorizontalScale <= 0) {
            throw new AFPDataException("Illegal Font Horizontal Scale Factor Triplet: Invalid horizontal scale value.");
        }
    }

    @Override
    protected byte[] makeRawTripletContent(final TripletContext context) throws AFPException {
        final byte[] content = new byte[2];
        // The content is always exactly two bytes, matching the only length the parsing
        // constructor accepts.
        ByteArrayUtil.setWord(content, 0, this.mHorizontalScale);
        return content;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // The scale is added directly to the superclass hash, so two triplets whose scales differ
        // by one also get different hashes.
        result = prime * result + this.mHorizontalScale;
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj) || (getClass() != obj.getClass())) {
            return false;
        }
        final FontHorizontalScaleFactorTriplet other = (FontHorizontalScaleFactorTriplet) obj;
        return (this.mHorizontalScale == other.mHorizontalScale);
    }

    @Override
    public String toString() {
        return "Font Horizontal Scale Factor Triplet [" + this.mHorizontalScale + "]";
    }

}
