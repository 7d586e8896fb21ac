/*
 * Writes triplets to an output stream in the length, ID, content layout, one after another.
 */
package de.dorrevia.mtext.afpbox.triplets.raw;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

public final class RawTripletWriter implements Closeable
{
    // Members
    private final OutputStream mOut;

    // Constructors
    public RawTripletWriter(OutputStream out)
    {
        mOut = out;
    }

    // Methods
    public void write(RawTriplet triplet) throws IOException
    {
        triplet.writeToOutputStream(mOut);
    }

    public void writeAll(Iterable<RawTriplet> triplets) throws IOException
    {
        for (RawTriplet triplet : triplets) {
            write(triplet);
        }
    }

    @Override
    public void close() throws IOException
    {
        // Closing the writer also closes the stream it was given.
        mOut.close();
    }
}
