package de.dorrevia.mtext.afpbox.triplets.parsed;

import de.dorrevia.mtext.afpbox.exceptions.AFPDataException;
import de.dorrevia.mtext.afpbox.exceptions.AFPException;
import de.dorrevia.mtext.afpbox.internal.common.ByteArrayUtil;
import de.dorrevia.mtext.afpbox.layout.AFPRotation;
import de.dorrevia.mtext.afpbox.triplets.raw.RawTriplet;

import java.util.Objects;

/**
 * AFP : Character Rotation, triplet 0x26
 *
 */
public final class CharacterRotationTriplet extends AbstractParsedTriplet
{
	public AFPRotation mRotation;
	
	/*
	 * The idea of this copy constructor is to ensure that the triplet has a 
	 * deep copy of all variable objects (like Strings or byte[] arrays) held
	 * with this triplet. Since all immutable objects - like strings - can be
	 * simply passed to another triplet, this copy constructor only returns 
	 * another triplet with the same value as give into the constructor. 
	 * 
	 * Therefore, this copy constructor simply avoids typing of a chain of 
	 * parameters rather than warranting a real copy.
	 */
	public CharacterRotationTriplet(CharacterRotationTriplet triplet)
	{
		this(triplet.mRotation);
	}
	
	public CharacterRotationTriplet(AFPRotation rotation)
	{
		super(0x26);
		mRotation = rotation;
	}
	
	public CharacterRotationTriplet(RawTriplet rawTriplet) throws AFPException
	{
		super(0x26, rawTriplet);

		// Exactly two bytes holding the rotation word.
		if (rawTriplet.mContent.length != 2)
		{
			throw new AFPDataException("Illegal Character Rotation Triplet.");
		}
		
		mRotation = AFPRotation.fromRaw(ByteArrayUtil.getWord(rawTriplet.mContent, 0));
		// fromRaw returns null for values it does not map; this triplet rejects those instead of
		// storing null.
		if (mRotation == null)
		{
			throw new AFPDataException("Invalid Character Rotation Triplet");
		}
	}
	
	@Override
	protected byte[] makeRawTripletContent(TripletContext context) throws AFPException
	{
		byte[] content = new byte[2];
		// mRotation must be non-null when writing or hashing.
		ByteArrayUtil.setWord(content, 0, mRotation.toRaw());
		
		return content;
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + mRotation.hashCode();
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
			CharacterRotationTriplet other = (CharacterRotationTriplet) obj;
			return Objects.equals(mRotation, other.mRotation);
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public String toString()
	{
		return "Character Rotation Triplet [" + mRotation + "]";
	}
}
