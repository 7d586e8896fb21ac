/*
 * Raw counterpart of the parsed structured field record: adds an integer structured field type ID
 * and raw repeating groups to the raw token names and triplets.
 */
package de.dorrevia.mtext.afpbox.triplets.sf;

import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.List;

public final class RawTripletInfo extends RawRepeatingGroupInfo
{
    public RawTripletInfo(int sfTypeID, List<byte[]> tokenNames, List<RawTriplet> triplets, List<RawRepeatingGroupInfo> repeatingGroups)
    {
        super(tokenNames, triplets);
        mSFTypeID = sfTypeID;
        mRepeatingGroups = repeatingGroups;
    }

    public int mSFTypeID;
    public List<RawRepeatingGroupInfo> mRepeatingGroups;
}
