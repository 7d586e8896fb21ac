package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Arrays;
import java.util.Objects;

/**
 * This class represents a triplet whose detailed content was not able to be parsed because of problems with the raw
 * structure (invalid length) or invalid/unsupported future parameters. Nevertheless the arbitrary content of the triplet
 * is included in this class. This allows it being written to an MO:DCA data stream (without error), for example when
 * merging two data streams.
 */
public final class InvalidTriplet extends AbstractParsedTriplet {

    /**
     * Size passed to the hex dump in toString.
     */
    private static final int MAX_DUMP_SIZE = 32;

    public byte[] mContent;
    public Throwable mException;

    public InvalidTriplet(RawTriplet rawTriplet, Throwable exception) {
        // Keeps the ID of the raw triplet, so any triplet type can be carried unparsed.
        super(rawTriplet.mTripletID);
        // Copied so that later changes to the raw triplet's array do not change this object.
        mContent = Arrays.copyOf(rawTriplet.mContent, rawTriplet.mContent.length);
        mException = exception;
    }

    @Override
    protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
        // The stored bytes are written back unchanged, as a copy so the caller cannot alter
        // mContent.
        return Arrays.copyOf(mContent, mContent.length);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Arrays.hashCode(mContent);
        // The exception takes part in equality. Throwable keeps identity equals, so two instances
        // with the same bytes but different exception objects are unequal.
        result = prime * result + Objects.hashCode(mException);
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

        InvalidTriplet other = (InvalidTriplet) obj;

        return Arrays.equals(mContent, other.mContent) &&
                Objects.equals(mException, other.mException);
    }

    @Override
    public String toString() {
        return String.format("Invalid Triplet X'%02x' [%s] (caused %s)",
                mTripletID, HexDataUtil.bytesToHex(mContent, MAX_DUMP_SIZE), mException);
    }
}
