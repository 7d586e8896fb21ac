/*
 * Extends the parsed group holder into a record for a whole structured field by adding an integer
 * structured field type ID and a list of nested parsed repeating groups.
 */
package de.dorrevia.mtext.afpbox.triplets.sf;

import de.dorrevia.mtext.afpbox.triplets.parsed.AbstractParsedTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.TripletContext;

import java.nio.charset.Charset;
import java.util.List;

public final class ParsedTripletInfo extends ParsedRepeatingGroupInfo
{
    public ParsedTripletInfo(int sfTypeID, Charset charset, TripletContext context, List<String> tokenNames, List<AbstractParsedTriplet> triplets, List<ParsedRepeatingGroupInfo> repeatingGroups)
    {
        // The context passes through the base constructor, which builds its own instance.
        super(charset, context, tokenNames, triplets);
        mSFTypeID = sfTypeID;
        mRepeatingGroups = repeatingGroups;
    }

    public int mSFTypeID;
    public List<ParsedRepeatingGroupInfo> mRepeatingGroups;
}
