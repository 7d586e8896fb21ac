/*
 * Presents an AFPBox raw triplet as a FOP Triplet, so FOP code that gathers triplets for an object
 * can size and write it. The length is computed from the raw content, and writing is handed to
 * RawTripletWriter over the caller's stream.
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox;

import de.dorrevia.mtext.afpbox.io.NoCloseOutputStream;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTripletWriter;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.fop.afp.modca.triplets.Triplet;

public class AFPBoxTripletToFOPTripletAdapter implements Triplet
    {
    private final RawTriplet rawTriplet;

    public
    AFPBoxTripletToFOPTripletAdapter(RawTriplet pRawTriplet)
        {
        rawTriplet = pRawTriplet;
        }

    @Override
    public
    int getDataLength()
        {
        // Counts 2 bytes beyond the content, so a triplet with 5 content bytes reports a data
        // length of 7.
        return 2 + rawTriplet.mContent.length;
        }

    @Override
    public
    void writeToStream(OutputStream pOut)
            throws IOException
        {
        // The writer is closed when the block ends, and that close reaches the NoCloseOutputStream
        // wrapper rather than pOut itself, which stays with the caller.
        try(RawTripletWriter writer = new RawTripletWriter(new NoCloseOutputStream(pOut)))
            {
            writer.write(rawTriplet);
            }
        }
    }
