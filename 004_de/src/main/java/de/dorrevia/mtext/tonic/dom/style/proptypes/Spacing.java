/*
 * Pairs an immutable distance with a SpacingResolution and can swap a constant-backed distance for
 * its resolved value. The static getResolution reads a missing resolution as COMBINE.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.dom.style.proptypes.constants.UnitValueConstantValue;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

import java.util.Map;

public class Spacing implements SourceTrackPrimitiveValue, Constants.SupportsConstants<Spacing>
{
	public static final Spacing EMPTY = new Spacing(UnitValue.NULL);
	
	private final UnitValue mDistance;
	private final SpacingResolution mResolution;
	
	/**
	 * Accepts a null resolution, which callers read through the static getResolution as COMBINE.
	 */
	public Spacing(UnitValue distance, SpacingResolution resolution)
	{
		this.mDistance = distance;
		this.mResolution = resolution;
	}

	public Spacing(UnitValue distance)
	{
		this.mDistance = distance;
		this.mResolution = SpacingResolution.COMBINE;
	}

	public UnitValue getDistance()
	{
		return this.mDistance;
	}

	public SpacingResolution getResolution()
	{
		return this.mResolution;
	}

	/**
	 * A null spacing and a null resolution both yield COMBINE.
	 */
	public static SpacingResolution getResolution(Spacing spacing) 
	{
		SpacingResolution result = null;
		if (spacing != null)
		{
			result = spacing.getResolution();
		}
		if (result == null)
		{
			result = SpacingResolution.COMBINE;
		}
		return result;
	}

	@Override
	public String toString()
	{
		return "Spacing [mDistance=" + this.mDistance + ", mResolution=" + this.mResolution + "]";
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.mResolution == null) ? 0 : this.mResolution.hashCode());
		result = prime * result + ((this.mDistance == null) ? 0 : this.mDistance.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		Spacing other = (Spacing) obj;
		// Resolutions are compared by reference and then distances by equals; a null distance
		// equals only another null distance.
		if (this.mResolution != other.mResolution)
		{
			return false;
		}
		if (this.mDistance == null)
		{
			if (other.mDistance == null)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else return this.mDistance.equals(other.mDistance);
	}

	/**
	 * Only a UnitValueConstantValue distance is resolved against constants, which gives a new
	 * Spacing with the same resolution; any other distance returns this unchanged. A
	 * SerializationException from the constant's resolve propagates.
	 */
	@Override
	public Spacing resolve(Map<String, AbstractConstant> constants) throws SerializationException
	{
		boolean useConstants = false;
		UnitValue distanceConstant = this.mDistance; 
		if (this.mDistance instanceof UnitValueConstantValue)
		{
			useConstants = true;
			distanceConstant = ((UnitValueConstantValue) this.mDistance).resolve(constants);
		}
		if (useConstants)
		{
			return new Spacing(distanceConstant, this.mResolution);
		}
		else
		{
			return this;
		}
	}
}
