/*
 * Holds a UP3i finishing operation triplet (ID 0x8E) as a sequence number plus a UP3i data block,
 * converting from and to the raw content layout of sequence byte, zero reserved byte, then the
 * data. Both constructors and makeRawTripletContent run validate, so the sequence number is within
 * 0..255 and the data is non-null and at least 9 bytes whenever an instance is built or
 * serialized. The fields are public, so changes made after construction are caught only at
 * serialization.
 */
package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Arrays;
import java.util.Objects;

/**
 * UP3i Finishing Operation Triplet (X'8E').
 */
public final class UP3IFinishingOperationTriplet extends AbstractFinishingOperationTriplet
{
    // Constants
    private static final int MAX_DUMP_SIZE = 32;

    // Members
    public int mSequenceNumber;
    /**
     * The value constructor stores the caller's array without copying, so that array stays shared
     * with this instance.
     */
    public byte[] mUP3IData;

    // Constructors
    public UP3IFinishingOperationTriplet(int sequenceNumber, byte[] up3iData)
    {
        super(0x8E);
        mSequenceNumber = sequenceNumber;
        mUP3IData = up3iData;
        try {
            validate();
        }
        catch (AFPException e) {
            // Rethrown unchecked so the value constructor need not declare AFPException; a
            // sequence number of 256 or an 8-byte data block fails here.
            throw new IllegalArgumentException( e );
        }
    }

    public UP3IFinishingOperationTriplet(RawTriplet rawTriplet) throws AFPException
    {
        super( 0x8E, rawTriplet );
        byte[] content = rawTriplet.mContent;
        // Two header bytes plus the 9-byte data minimum that validate enforces, so content must be
        // at least 11 bytes.
        if (content.length < 2+9) {
            throw new AFPDataException("Illegal UP3i Finishing Operation Triplet: Too short.");
        }
        mSequenceNumber = ByteArrayUtil.getByte(content, 0);
        if (ByteArrayUtil.getByte(content, 1) != 0) {
            throw new AFPDataException("Illegal UP3i Finishing Operation Triplet: Reserved byte must be zero.");
        }
        // Everything after the two header bytes is data; a 20-byte content gives an 18-byte block.
        mUP3IData = Arrays.copyOfRange(content, 2, content.length);
        validate();
    }

    // Methods
    @Override
    protected byte[] makeRawTripletContent(TripletContext context) throws AFPException
    {
        // Note: context is not used for this type.
        validate();
        // Content is the data length plus 2, e.g. 11 bytes for 9 data bytes; written as a
        // RawTriplet it must stay at most 253 bytes, which allows at most 251 data bytes.
        byte[] content = new byte[2 + mUP3IData.length];
        ByteArrayUtil.setByte( content, 0, mSequenceNumber);
        ByteArrayUtil.setByte( content, 1, 0);
        System.arraycopy(mUP3IData, 0, content, 2, mUP3IData.length);
        return content;
    }

    private void validate() throws AFPException
    {
        if (mSequenceNumber < 0 || mSequenceNumber > 255) {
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
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + Arrays.hashCode( mUP3IData );
        result = prime * result + Objects.hash( mSequenceNumber );
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!super.equals( obj ) || getClass() != obj.getClass()) {
            return false;
        }
        UP3IFinishingOperationTriplet other = (UP3IFinishingOperationTriplet)obj;
        return mSequenceNumber == other.mSequenceNumber && Arrays.equals( mUP3IData, other.mUP3IData );
    }

    @Override
    public String toString()
    {
        return "UP3i Finishing Operation Triplet [\n" +
                "    sequenceNumber = " + mSequenceNumber + ",\n" +
                "    UP3iData = [" + HexDataUtil.bytesToHex( mUP3IData, MAX_DUMP_SIZE ) + "]\n" +
                "]";
    }
}
