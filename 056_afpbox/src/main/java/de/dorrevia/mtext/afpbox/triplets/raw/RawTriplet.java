package de.dorrevia.mtext.afpbox.triplets.raw;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Represents a raw, unparsed Triplet. Triplets are described for example in
 * Page Segement (PGS), Overlay (OVL) and Include Page Overlay (IPO) structured
 * fields.
 * <p>
 * This class represents a raw {@code byte[]} memory representation of an AFP
 * triplet extracted from an AFP document or continuous byte array, respectively.
 * The triplet can be written to an output stream with {@link RawTripletWriter}.
 */
public final class RawTriplet
{
    // Constants
    private static final int MAX_DUMP_SIZE = 48;

    // Members
    public int mTripletID;
    public byte[] mContent;

    // Constructors
    public RawTriplet(RawTriplet src)
    {
        // The content is deep-copied, so the copy and the source can be changed independently.
        this(src.mTripletID, Arrays.copyOf(src.mContent, src.mContent.length));
    }

    public RawTriplet(int tripletID, byte[] content)
    {
        mTripletID = tripletID;
        // Stores the array as given, without copying.
        mContent = content;
    }

    // Methods
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(mContent);
        result = prime * result + mTripletID;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        RawTriplet other = (RawTriplet)obj;
        return Arrays.equals(mContent, other.mContent) && mTripletID == other.mTripletID;
    }

    @Override
    public String toString()
    {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(mContent.length + 2);
            baos.write(mTripletID);
            baos.write(mContent);
            baos.close();
            // The dump shows the encoded form, length and ID bytes included, and is cut off at
            // MAX_DUMP_SIZE.
            return "RawTriplet [" + HexDataUtil.bytesToHex(baos.toByteArray(), MAX_DUMP_SIZE) + "]";
        }
        catch (IOException e) {
            // This should never happen on byte array based streams.
            throw new IllegalStateException(e);
        }
    }

    static RawTriplet readFromDataInputStream(DataInputStream in) throws IOException
    {
        // The length byte counts itself and the ID byte. For example, length 5 means 3 content
        // bytes.
        int length = in.read();
        // -1 only means the stream ended cleanly at a triplet boundary. A truncated triplet makes
        // readFully throw instead.
        if (length == -1) {
            return null;
        }
        if (length < 2) {
            throw new AFPDataException("Invalid triplet length found.");
        }
        int tripletID = in.readUnsignedByte();
        byte[] content = new byte[length - 2];
        in.readFully(content);
        return new RawTriplet(tripletID, content);
    }

    void writeToOutputStream(OutputStream out) throws IOException
    {
        // The Triplet length field is only one byte so that the maximum triplet length is 255.
        int length = mContent.length + 2;
        // For example, 253 content bytes give a length of 255 and are accepted; 254 bytes give 256
        // and fail before anything is written.
        if (length > 0xFF) {
            throw new AFPDataException("Maximum length of the AFP triplet exceeded.");
        }
        out.write(length);
        out.write(mTripletID);
        out.write(mContent);
    }
}
