/*
 * Models a triplet with ID 0x25 whose whole content is a single section-number byte. The triplet
 * is parsed from a RawTriplet or built from an int, and it is written back as one byte.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

// @formatter:off
public final class ResourceSectionNumberTriplet extends AbstractParsedTriplet {
    public int mSectionNumber;

    // -----------------------------------------------------------------------------------------------------------------

    public ResourceSectionNumberTriplet(ResourceSectionNumberTriplet other) {
        this(other.mSectionNumber);
    }

    public ResourceSectionNumberTriplet(int sectionNumber) {
        super(0x25);
        mSectionNumber = sectionNumber;
    }

    public ResourceSectionNumberTriplet(RawTriplet rawTriplet) throws AFPException {
        super(0x25, rawTriplet);
        // Content must be exactly one byte, so both empty and longer content are rejected.
        if (rawTriplet.mContent.length != 1) {
            throw new AFPDataException("Illegal Resource Section Number Triplet.");
        }
        mSectionNumber = ByteArrayUtil.getByte(rawTriplet.mContent, 0);
    }

    @Override
    protected byte[] makeRawTripletContent(TripletContext tripletContext) throws AFPException {
        byte[] data = new byte[1];
        // The cast keeps only the low 8 bits, so a value of 0x125 is written as 0x25. No range
        // check is made at this point.
        data[0] = (byte) mSectionNumber;
        return data;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + mSectionNumber;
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
        ResourceSectionNumberTriplet other = (ResourceSectionNumberTriplet) obj;
        return mSectionNumber == other.mSectionNumber;
    }

    @Override
    public String toString() {
        return "Resource Section Number Triplet" + " [" + mSectionNumber + "]";
    }
}
