/*
 * Wraps a raw triplet as an uninterpreted copy of its bytes. The ID is taken from the RawTriplet
 * itself rather than fixed, and the content is kept so makeRawTripletContent can reproduce it byte
 * for byte.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Arrays;

// @formatter:off
public final class UnknownTriplet extends AbstractParsedTriplet {
    private static final int MAX_DUMP_SIZE = 32;

    // -----------------------------------------------------------------------------------------------------------------

    public byte[] mContent;

    // -----------------------------------------------------------------------------------------------------------------

    public UnknownTriplet(RawTriplet rawTriplet) {
        // Unlike the other parsed triplets, this one takes its ID from the raw triplet, so any ID
        // is accepted and no length is checked.
        super(rawTriplet.mTripletID);
        mContent = Arrays.copyOf(rawTriplet.mContent, rawTriplet.mContent.length);
    }

    @Override
    protected byte[] makeRawTripletContent(TripletContext tripletContext) throws AFPException {
        // Returns a copy, so a caller that changes the result does not alter mContent.
        return Arrays.copyOf(mContent, mContent.length);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Arrays.hashCode(mContent);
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
        UnknownTriplet other = (UnknownTriplet) obj;
        return Arrays.equals(mContent, other.mContent);
    }

    @Override
    public String toString() {
        // %02x prints the ID as two lowercase hex digits, for example 0x6C as 6c.
        return String.format("Unknown Triplet" + " X'%02x' [%s]", mTripletID, HexDataUtil.bytesToHex(mContent, MAX_DUMP_SIZE));
    }

}
