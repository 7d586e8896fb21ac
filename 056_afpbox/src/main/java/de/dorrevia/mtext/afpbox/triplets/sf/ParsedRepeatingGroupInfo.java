/*
 * Holds one parsed repeating group as public fields: the charset for its token names, the triplet
 * context it starts from, its decoded token names and its parsed triplets.
 */
package de.dorrevia.mtext.afpbox.triplets.sf;

import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.nio.charset.Charset;
import java.util.List;

public class ParsedRepeatingGroupInfo
{
    public ParsedRepeatingGroupInfo(Charset charset, TripletContext initialTripletContext, List<String> tokenNames,
                             List<AbstractParsedTriplet> triplets)
    {
        mTokenNameCharset = charset;
        // A new context instance is built from the argument, while both lists are stored by
        // reference.
        mInitialTripletContext = new TripletContext(initialTripletContext);
        mTokenNames = tokenNames;
        mTriplets = triplets;
    }

    public Charset mTokenNameCharset;
    public TripletContext mInitialTripletContext;
    public List<String> mTokenNames;
    public List<AbstractParsedTriplet> mTriplets;
}
