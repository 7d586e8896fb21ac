/*
 * Wraps a raw AFP input stream in a structured field reader and returns an AFPProcessor that
 * iterates over it.
 */
package de.dorrevia.mtext.afpbox.obj;

import de.dorrevia.mtext.afpbox.sf.raw.StructuredFieldReader;
import de.dorrevia.mtext.afpbox.sf.raw.iterators.StructuredFieldIterator;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.io.IOException;
import java.io.InputStream;

public final class AFPBoxObjectLayer {
    // Static class, prevent instantiation.
    private AFPBoxObjectLayer() {}

    public static AFPProcessor newAFPProcessor(InputStream pInAFPData) throws IOException{
        StructuredFieldIterator iterator = new StructuredFieldReader(pInAFPData);
        // The processor copies this empty initial context for its bottom stack element.
        return new AFPProcessor(iterator, new TripletContext());
    }
}
