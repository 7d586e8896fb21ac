/*
 * Holds a repeating group before parsing: token names as raw byte arrays plus raw triplets, both
 * lists stored by reference.
 */
package de.dorrevia.mtext.afpbox.triplets.sf;

import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.List;

public class RawRepeatingGroupInfo
{
    public RawRepeatingGroupInfo(List<byte[]> tokenNames, List<RawTriplet> triplets)
    {
        mTokenNames = tokenNames;
        mTriplets = triplets;
    }

    public List<byte[]> mTokenNames;
    public List<RawTriplet> mTriplets;
}
