package de.dorrevia.mtext.workbench.afpviewer;

/**
 * A length stored in millipoints (72000 per inch), together with the unit it was given in. The
 * unit affects display and to(), but not equals, hashCode or compareTo.
 */
public class UnitValue implements Comparable
{
    public enum Unit
    {
        MM,
        CM,
        POINT,
        MPT,
        INCH;

        @Override
        public String toString()
        {
            // Lower-case names serve as display suffixes, e.g. MPT gives "mpt".
            return name().toLowerCase();
        }
    };

    private static final double INCH_TO_MILIPOINTS = 72.0d * 1000;

    /**
     * The value for the unit value in MPT.
     */
    private final double mValue;

    /**
     * The unit specifying and as default giving this value
     */
    private final Unit mUnit;

    /**
     * Creates a new UnitValue from the given value and unit
     * 
     * @param value
     *            value for the unit value
     * @param unit
     *            unit for the unit value
     */
    public UnitValue(double value, Unit unit)
    {
        mUnit = unit;

        switch (unit)
        {
            case MM :
                // For example, 25.4 mm is 1 inch, which is 72000 mpt.
                mValue = value / 25.4 * INCH_TO_MILIPOINTS;
                break;

            case CM :
                mValue = value / 2.54 * INCH_TO_MILIPOINTS;
                break;

            case POINT :
                mValue = value * 1000;
                break;

            case MPT :
                mValue = value;
                break;

            case INCH :
                mValue = value * INCH_TO_MILIPOINTS;
                break;

            // No enum constant reaches this branch; a null unit throws NullPointerException at the
            // switch.
            default :
                mValue = value;
        }
    }

    public Unit getUnit()
    {
        return mUnit;
    }

    /**
     * Gets the unit value as value in the given unit.
     * 
     * @param unit
     *            unit to get value for. If <code>null</code> the unrounded
     *            value in MPT is retrieved.
     * @param decimals
     *            decimals to round, since floating point numbers normally can
     *            not be exactly converted between units
     * @return this unit value converted to the given unit with the given
     *         decimals
     */
    public double getValue(Unit unit, int decimals)
    {
        if (unit == null)
        {
            return mValue;
        }

        // Multiply with value to round after desired decimals
        double pow = Math.pow(10, decimals);

        switch (unit)
        {
            case MM :
                return Math.round(mValue / INCH_TO_MILIPOINTS * 25.4 * pow)
                    / pow;

            case CM :
                return Math.round(mValue / INCH_TO_MILIPOINTS * 2.54 * pow)
                    / pow;

            case POINT :
                return Math.round(mValue / 1000 * pow) / pow;

            case MPT :
                return Math.round(mValue * pow) / pow;

            case INCH :
                return Math.round(mValue / INCH_TO_MILIPOINTS * pow) / pow;

            default :
                return mValue;
        }
    }

    public int getMpt()
    {
        // Truncates toward zero, e.g. 1234.9 gives 1234, whereas compareTo rounds.
        return (int) mValue;
    }

    public double getValue(Unit unit)
    {
        return getValue(unit, 2); // Default decimals is 2
    }

    @Override
    public String toString()
    {
        return toString(mUnit);
    }

    public String toString(Unit unit)
    {
        return toString(unit, 2);
    }

    public String toString(Unit unit, int decimals)
    {
        if (unit == null)
        {
            return String.valueOf(mValue);
        }

        // For example, 10 mm gives "10.0mm", with no space before the unit.
        return String.valueOf(getValue(unit, decimals)) + unit.toString();
    }

    /**
     * Computes the hash code of this object using the value
     * 
     * @return the hash code for this object
     */
    @Override
    public int hashCode()
    {
        // Uses the millipoints rounded as in equals, so equal values give equal hashes
        // regardless of unit.
        int hash = Double.hashCode(getValue(Unit.MPT));

        return hash;
    }

    /**
     * Defines whether this object is equal to another accounting for some
     * floating point values
     * 
     * @param object
     *            the other object to check equality for
     * @return <code>true</code> if object is equal to the other one, else
     *         <code>false</code>
     */
    @Override
    public boolean equals(Object object)
    {
        if (object instanceof UnitValue)
        {
            return equalsInMPT((UnitValue) object);
        }
        else
        {
            return super.equals(object);
        }
    }

    /**
     * Checks whether the two objects are equal
     * 
     * @param other
     *            other object to compare to
     * @return <code>true</code> if objects are equal, else <code>false</code>
     */
    private boolean equalsInMPT(UnitValue other)
    {
        if (other == null)
        {
            return false;
        }

        // Compares millipoints rounded to 2 decimals, so values less than 0.005 mpt apart count as
        // equal, regardless of unit.
        if (Double.doubleToLongBits(getValue(Unit.MPT)) == Double.doubleToLongBits(
            other.getValue(Unit.MPT)))
        {
            return true;
        }

        return false;
    }

    /**
     * Gets a new unit value converted to the specified unit.
     * 
     * @param unit
     *            unit to get value to convert to
     * 
     * @return this unit value or converted value if specified <code>unit</code>
     *         differs from current
     */
    public UnitValue to(Unit unit)
    {
        // The value is converted through getValue, which rounds to 2 decimals in the target unit,
        // e.g. 1 inch to MM gives 25.4.
        return unit == mUnit ? this : new UnitValue(getValue(unit), unit);
    }

    /**
     * Compares this unit with another one
     * 
     * @param arg
     *            other unit to compare value to
     */
    @Override
    public int compareTo(Object arg)
    {
        // A non-UnitValue argument throws ClassCastException and null throws NullPointerException.
        UnitValue other = (UnitValue) arg;

        // Normalize to milipoints as whole values
        long value1 = Math.round(getValue(Unit.MPT));
        long value2 = Math.round(other.getValue(Unit.MPT));

        if (value1 < value2)
        {
            return -1;
        }
        else if (value1 > value2)
        {
            return 1;
        }

        return 0;
    }
}
