package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * AFP : Attribute Value, triplet 0x36
 *
 */
public final class AttributeValueTriplet extends AbstractParsedTriplet
{
	/**
	 * The attribute value, encoded with the charset of the triplet context.
	 */
	public String mAttributeValue;	
	

	/*
	 * The idea of this copy constructor is to ensure that the triplet has a 
	 * deep copy of all variable objects held with this triplet. Since all 
	 * immutable objects - like strings - can be simply passed to another
	 * triplet, this copy constructor only returns another triplet with the
	 * same value as give into the constructor. 
	 * 
	 * Therefore, this copy constructor simply avoids typing of a chain of 
	 * parameters rather than warranting a real copy.
	 */
	public AttributeValueTriplet(AttributeValueTriplet triplet)
	{
		this(triplet.mAttributeValue);
	}

		
	/**
	 * Constructor, valid for all attributes types
	 * 
	 * @param attributeValue	the attribute value, may be empty if there is
	 *  						no value
	 */
	public AttributeValueTriplet(String attributeValue)
	{
		super(0x36);
		
		mAttributeValue = attributeValue;
	}
	
	public AttributeValueTriplet(RawTriplet rawTriplet, TripletContext context) throws AFPException
	{
		super(0x36, rawTriplet);

		int contentLength = rawTriplet.mContent.length;
		
		// Content starts with two reserved bytes; exactly two bytes is valid and yields an empty
		// value.
		if (contentLength < 2)
		{
			throw new AFPDataException("Illegal Attribute Value Triplet.");
		}
		if (ByteArrayUtil.getWord(rawTriplet.mContent, 0) != 0)
		{
			throw new AFPDataException("Illegal Attribute Value Triplet: Reserved bytes should be zero.");
		}
		// Decoded with the context charset, so the same charset must be in the context when
		// writing for the value to round trip.
		mAttributeValue = new String (rawTriplet.mContent, 2, contentLength - 2, context.mCharset);
	}
	
	@Override
	public byte[] makeRawTripletContent(TripletContext context) throws AFPException
	{
		// Two zero reserved bytes followed by the encoded value, e.g. "AB" in a single-byte
		// charset gives four content bytes; mAttributeValue must not be null here.
		return ByteArrayUtil.concat(new byte[2], mAttributeValue.getBytes(context.mCharset));
	}
	

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Objects.hash(mAttributeValue);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		
		if (super.equals(obj) && this.getClass() == obj.getClass()) // also covers obj == null
		{
			AttributeValueTriplet other = (AttributeValueTriplet) obj;
			return Objects.equals(mAttributeValue, other.mAttributeValue);
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public String toString()
	{
		return "Attribute Value Triplet ['" + mAttributeValue + "']";
	}	
}
