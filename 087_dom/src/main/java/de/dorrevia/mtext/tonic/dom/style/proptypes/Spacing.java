/*
 * Immutable spacing value made of a distance plus a resolution mode, with COMBINE as the default
 * mode. During constant resolution, a distance given as a constant reference is swapped for its
 * value in a new Spacing. Value equality over both fields means equal spacings compare and hash
 * alike.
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
    /**
     * Shared spacing with the null unit value and COMBINE.
     */
    public static final Spacing EMPTY = new Spacing(UnitValue.NULL);

    private final UnitValue mDistance;
    private final SpacingResolution mResolution;

    public Spacing(UnitValue distance, SpacingResolution resolution)
    {
        super();
        this.mDistance = distance;
        this.mResolution = resolution;
    }

    public Spacing(UnitValue distance)
    {
        this(distance, SpacingResolution.COMBINE);
    }

    public UnitValue getDistance()
    {
        return mDistance;
    }

    public SpacingResolution getResolution()
    {
        return mResolution;
    }

    /**
     * Null-tolerant lookup: a null spacing and one built with a null resolution both yield
     * COMBINE.
     */
    public static SpacingResolution getResolution(Spacing spacing)
    {
        SpacingResolution result = null;

        if (spacing != null) {
            result = spacing.getResolution();
        }
        if (result == null) {
            result = SpacingResolution.COMBINE;
        }

        return result;
    }

    @Override
    public String toString()
    {
        return "Spacing [mDistance=" + mDistance + ", mResolution=" + mResolution + "]";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes the same two fields that equals compares, so equal spacings hash alike.
        result = prime * result + ((mResolution == null) ? 0 : mResolution.hashCode());
        result = prime * result + ((mDistance == null) ? 0 : mDistance.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Spacing other = (Spacing) obj;
        // Resolution is an enum, so identity comparison is enough and also treats two nulls as
        // equal.
        if (mResolution != other.mResolution)
            return false;
        if (mDistance == null)
        {
            if (other.mDistance != null)
                return false;
        }
        else if (!mDistance.equals(other.mDistance))
            return false;
        return true;
    }

    @Override
    public Spacing resolve(Map<String, AbstractConstant> constants) throws SerializationException
    {
        boolean useConstants = false;

        UnitValue distanceConstant = mDistance;

        // Only a distance that is a constant reference needs resolving; a constant-backed distance
        // gives a new Spacing with the resolved value and the same resolution, while a plain 2 cm
        // distance returns this unchanged.
        if (mDistance instanceof UnitValueConstantValue)
        {
            useConstants = true;
            distanceConstant = ((UnitValueConstantValue) mDistance).resolve(constants);
        }

        if (useConstants)
            return new Spacing(distanceConstant, mResolution);
        else
            return this;
    }
}
