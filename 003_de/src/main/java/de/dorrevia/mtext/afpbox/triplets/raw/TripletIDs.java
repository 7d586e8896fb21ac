package de.dorrevia.mtext.afpbox.triplets.raw;

/**
 * Holds the IDs of the implemented triplet types, as SFTypeIDs does for structured fields.
 * The triplet classes pass their ID to super(...) as a number, so no constant is defined yet. The
 * xdom generator of the AFP viewer finds triplet classes by a "super(TripletIDs..." call and
 * matches it by this class's simple name.
 */
public final class TripletIDs
{
    private TripletIDs()
    {
    }
}
