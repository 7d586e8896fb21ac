/*
 * Models a finishing-operation triplet with ID 0x8E that wraps a sequence number and a block of
 * UP3i data. The content is one sequence byte, then one reserved byte that must be zero, then at
 * least 9 bytes of UP3i data, for a minimum of 11 bytes. validate enforces these rules on
 * construction from values, after parsing and again before each serialization, because the public
 * fields may be changed in between.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Arrays;
import java.util.Objects;

// @formatter:off
public final class UP3IFinishingOperationTriplet extends AbstractFinishingOperationTriplet {
    private static final int MAX_DUMP_SIZE = 32;

    public int mSequenceNumber;
    public byte[] mUP3IData;

    /**
     * Stores the given array without copying it. A validation AFPException is turned into an
     * IllegalArgumentException, because this constructor declares no checked exception.
     */
    public UP3IFinishingOperationTriplet(int sequenceNumber, byte[] up3iData) {
        super(0x8E);
        mSequenceNumber = sequenceNumber;
        mUP3IData = up3iData;
        try {
            validate();
        } catch (AFPException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public UP3IFinishingOperationTriplet(RawTriplet rawTriplet) throws AFPException {
        super(0x8E, rawTriplet);
        byte[] data = rawTriplet.mContent;
        // The minimum of 11 is the 2 header bytes plus the 9 bytes of UP3i data that validate
        // requires.
        if (data.length < 11) {
            throw new AFPDataException("Illegal UP3i Finishing Operation Triplet: Too short.");
        }
        mSequenceNumber = ByteArrayUtil.getByte(data, 0);
        int reserved = ByteArrayUtil.getByte(data, 1);
        if (reserved != 0) {
            throw new AFPDataException("Illegal UP3i Finishing Operation Triplet: Reserved byte must be zero.");
        }
        // Copies from offset 2 to the end, so 11-byte content yields exactly 9 data bytes.
        mUP3IData = Arrays.copyOfRange(data, 2, data.length);
        validate();
    }

    @Override
    protected byte[] makeRawTripletContent(TripletContext tripletContext) throws AFPException {
        // Checks the public fields again, since they may have changed after construction.
        validate();
        byte[] data = new byte[2 + mUP3IData.length];
        ByteArrayUtil.setByte(data, 0, mSequenceNumber);
        // The reserved byte is written as zero, which is what the parser requires.
        ByteArrayUtil.setByte(data, 1, 0);
        System.arraycopy(mUP3IData, 0, data, 2, mUP3IData.length);
        return data;
    }

    private void validate() throws AFPException {
        // The range 0 to 255 fits the single byte written at offset 0, so a value of 256 fails
        // here instead of being cut to one byte.
        if (mSequenceNumber < 0 || mSequenceNumber > 0xFF) {
            throw new AFPDataException(String.format("Illegal UP3i Finishing Operation Triplet: Invalid sequence number: %s.", mSequenceNumber));
        }
        if (mUP3IData == null) {
            throw new AFPDataException("Illegal UP3i Finishing Operation Triplet: Missing UP3i data.");
        }
        if (mUP3IData.length < 9) {
            throw new AFPDataException("Illegal UP3i Finishing Operation Triplet: Data too short.");
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Arrays.hashCode(mUP3IData);
        result = prime * result + Objects.hash(mSequenceNumber);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj) || getClass() != obj.getClass())
            return false;
        UP3IFinishingOperationTriplet other = (UP3IFinishingOperationTriplet) obj;
        return (mSequenceNumber == other.mSequenceNumber && Arrays.equals(mUP3IData, other.mUP3IData));
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("UP3i Finishing Operation Triplet");
        sb.append(" [\n");
        sb.append("    sequenceNumber = " + mSequenceNumber + ",\n");
        sb.append("    UP3iData = [" + HexDataUtil.bytesToHex(mUP3IData, MAX_DUMP_SIZE) + "]\n");
        sb.append("]");
        return sb.toString();
    }

}
