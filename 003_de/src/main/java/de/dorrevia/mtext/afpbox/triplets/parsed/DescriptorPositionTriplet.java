package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

/**
 * Provides a Descriptor Position Triplet (X'43').
 * 
 * The Descriptor Position Triplet specifies the position of the actual data
 * area's origin relative to the character cell presentation space's origin.
 */
public final class DescriptorPositionTriplet extends AbstractParsedTriplet {

    /**
     * the raw descriptor position.
     */
    public int mDescriptorPositionID;

    /**
     * Copy constructor.
     * 
     * @param other
     *            the DescriptorPositionTriplet to copy; must not be null
     */
    public DescriptorPositionTriplet(DescriptorPositionTriplet other) {
        this(other.mDescriptorPositionID);
    }

    /**
     * Creates a new DescriptorPositionTriplet with the given descriptor
     * position.
     * 
     * @param descriptorPositionID
     *            the descriptor position ID
     */
    public DescriptorPositionTriplet(int descriptorPositionID) {
        super(0x43);
        mDescriptorPositionID = descriptorPositionID;
    }

    /**
     * Create a new DescriptorPositionTriplet from a given RawTriplet.
     * 
     * @param rawTriplet
     *            the raw triplet to create the new triplet from
     * @throws AFPException
     *             if the raw triplet is not valid Descriptor Position Triplet
     */
    public DescriptorPositionTriplet(RawTriplet rawTriplet) throws AFPException {
        super(0x43, rawTriplet);
        if (rawTriplet.mContent.length != 1)
            throw new AFPDataException("Illegal Descriptor Position Triplet.");

        // The content is exactly one byte, and that byte becomes the descriptor position ID.
        mDescriptorPositionID = ByteArrayUtil.getByte(rawTriplet.mContent, 0);
    }

    @Override
    protected byte[] makeRawTripletContent(TripletContext context) throws AFPException {
        byte[] content = new byte[1];
        // The cast keeps only the low 8 bits, so an ID of 0x143 is written as 0x43.
        content[0] = (byte) mDescriptorPositionID;

        return content;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Mixing in super.hashCode keeps the hash consistent with equals, which also requires
        // super.equals.
        result = prime * result + mDescriptorPositionID;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        // Both objects must be exactly the same class and must match in the base class before the
        // ID is compared.
        if (super.equals(obj) && getClass() == obj.getClass()) {
            DescriptorPositionTriplet other = (DescriptorPositionTriplet) obj;
            return (mDescriptorPositionID == other.mDescriptorPositionID);
        } else
            return false;
    }

    @Override
    public String toString() {
        // The ID is printed in hex with at least two digits, so 5 shows as X'05'.
        return String.format("Descriptor Position Triplet [X'%02x']", mDescriptorPositionID);
    }
}
