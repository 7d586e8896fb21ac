/*
 * Reads consecutive length-prefixed triplets from a stream until its end and returns them in
 * order.
 */
package de.dorrevia.mtext.afpbox.triplets.raw;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class RawTripletReader
{
    // Members
    private final DataInputStream mIn;

    // Constructors
    public RawTripletReader(InputStream in)
    {
        mIn = new DataInputStream(in);
    }

    // Methods
    public List<RawTriplet> readAll() throws IOException
    {
        List<RawTriplet> triplets = new ArrayList<>();
        // The loop ends only when the length byte hits end of stream; a partial triplet instead
        // throws from readFully.
        while (true) {
            RawTriplet triplet = RawTriplet.readFromDataInputStream(mIn);
            if (triplet == null) {
                break;
            }
            triplets.add(triplet);
        }
        return triplets;
    }
}
