package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

/**
 * Base class for all parsed triplets. The class provides equivalent information
 * as a {@link RawTriplet} but instead of the raw triplets byte array, more 
 * specific accessors for the triplet content are provided.
 *
 */
public abstract class AbstractParsedTriplet
{
	/**
	 * The triplet ID 
	 */
	public final int mTripletID;

	/**
	 * Rejects a raw triplet whose ID is not the one the subclass parses, so a raw triplet handed
	 * to the wrong parser fails with IllegalArgumentException.
	 */
	protected AbstractParsedTriplet(int expectedTripletID, RawTriplet rawTriplet)
	{
		this(rawTriplet.mTripletID);
		if (mTripletID != expectedTripletID)
		{
			throw new IllegalArgumentException("Attempt to construct a wrong triplet.");
		}
	}

	/**
	 * Constructor for children
	 * 
	 * @param tripletID triplet ID
	 */
	protected AbstractParsedTriplet(int tripletID)
	{
		mTripletID = tripletID;
	}
	
	/**
	 * Final, so the written ID is always mTripletID; subclasses supply only the content bytes.
	 */
	public final RawTriplet toRawTriplet(TripletContext context) throws AFPException
	{
		byte[] content = makeRawTripletContent(context);
		
		return new RawTriplet(mTripletID, content);
	}
	
	/**
	 * Overridden by triplets whose content sets state for later triplets, such as the CGCSGID
	 * charset.
	 */
	public void applyToTripletContext(TripletContext context)
	{
		// by default, do nothing
	}
	
	protected abstract byte[] makeRawTripletContent(TripletContext context) throws AFPException;
	
	@Override
	public int hashCode()
	{
		// Only the ID is hashed here; subclasses fold in the fields their equals compares.
		return mTripletID;
	}

	/**
	 * For triplets, equality means to have the same type, i.e. same
	 * Java class, and the same triplet ID. Derived classes additionally
	 * compare their own contents.
	 */
	@Override
	public boolean equals(Object obj)
	{
		boolean equals;
		
		// compare with another instance, must also be of this type
		if (obj != null && this.getClass() == obj.getClass())
		{
			AbstractParsedTriplet other = (AbstractParsedTriplet) obj;
			
			// compare triplet ID
			if (mTripletID == other.mTripletID)
			{
				equals = true;
			}
			else
			{
				// triplet ID differs
				equals = false;
			}
		}
		else
		{
			// either this or the compare instance is of different type
			equals = false;
		}
		
		return equals;
	}
	
}
