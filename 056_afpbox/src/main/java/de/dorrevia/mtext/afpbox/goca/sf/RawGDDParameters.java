/*
 * Holds one self-defining parameter of a graphics data descriptor as a code and its data bytes. On
 * the stream it is a code byte, a length byte, then that many data bytes. Equality and the hash
 * code compare the code and the array contents, not array identity.
 */
package de.dorrevia.mtext.afpbox.goca.sf;

import de.dorrevia.mtext.afpbox.internal.io.StreamUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Raw, modifiable representation of GDD self-defining parameters.
 *
 * @see de.dorrevia.mtext.afpbox.goca.sf.GraphicsDataDescriptor
 */
public final class RawGDDParameters {
    public int mCode;
    public byte[] mData;

    public RawGDDParameters(int code, byte[] data) {
        mCode = code;
        mData = data;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + mCode;
        result = prime * result + Arrays.hashCode(mData);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        RawGDDParameters other = (RawGDDParameters) obj;
        return mCode == other.mCode && Arrays.equals(mData, other.mData);
    }

    /**
     * Returns null only when the stream ends before the code byte. An end after the code or inside
     * the data throws EOFException instead. Because the length is one byte, data holds 0 to 255
     * bytes, and length 0 yields an empty array without reading further.
     */
    public static RawGDDParameters readFromStream(InputStream in)
            throws IOException {
        int code = in.read();
        if (code < 0) {
            return null;
        }

        int length = in.read();
        if (length < 0) {
            throw newEOFException();
        }

        byte[] data = new byte[length];
        if (length > 0) {
            int actLength = StreamUtil.readUntilDone(in, data);
            // A count below the declared length means the stream ran out inside the data.
            if (actLength < length) {
                throw newEOFException();
            }
        }

        return new RawGDDParameters(code, data);
    }

    private static EOFException newEOFException() {
        return new EOFException("End of stream reached when reading self-identifying parameters.");
    }
}
