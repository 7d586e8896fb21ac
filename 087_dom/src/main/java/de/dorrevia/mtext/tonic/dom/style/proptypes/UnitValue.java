/*
 * Represents a length as a double in millipoints, 72000 per inch, whatever unit it was created in,
 * and remembers that unit; relative values are stored unscaled as percentages. Constructors
 * convert the input to millipoints, and getValue converts back to any unit, rounded to a given
 * number of decimals. Equality, hashing and ordering all compare millipoints, so 1 inch equals
 * 2.54 cm. valueOf, fromMpt and parse build instances, and zero values are shared as per-unit
 * constants.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

public class UnitValue implements Comparable, SourceTrackPrimitiveValue
{
    private static final double INCH_TO_MILIPOINTS = 72000.0;
    
    /**
     * Millipoints, or the plain percentage number for RELATIVE.
     */
    private final double mValue;
    private final Unit mUnit;

    public static final UnitValue NULL = new UnitValue(0.0, Unit.MPT);
    
    public static final UnitValue NULL_CM = new UnitValue(0.0, Unit.CM);
    public static final UnitValue NULL_INCH = new UnitValue(0.0, Unit.INCH);
    public static final UnitValue NULL_MM = new UnitValue(0.0, Unit.MM);
    public static final UnitValue NULL_PT = new UnitValue(0.0, Unit.PT);
    public static final UnitValue NULL_RELATIVE = new UnitValue(0.0, Unit.RELATIVE);
    
    /**
     * Sentinel that equals only itself and reports Double.MIN_VALUE in every unit; because it is a
     * subclass, it also fails the class check in UnitValue.equals.
     */
    public static final UnitValue NO_VALUE = new UnitValue(Double.MIN_VALUE, Unit.MPT)
    {
        public double getValue(Unit unit, int decimals)
        {
            return Double.MIN_VALUE;
        };
        
        public boolean equals(Object obj)
        {
            return this == obj;
        }
        
        public int hashCode()
        {
            return System.identityHashCode(this);
        }
    };
    
    public enum Unit
    {
        CM, MM, PT, MPT, INCH, RELATIVE;
        
        public String toString()
        {
            return name().toLowerCase(Locale.ROOT);
        }
        
        /**
         * All units except RELATIVE, in declaration order: CM, MM, PT, MPT, INCH.
         */
        public static Unit[] concreteUnits()
        {
            final ArrayList<Unit> result = new ArrayList<UnitValue.Unit>();
            for (Unit unit : values())
            {
                if (unit != RELATIVE)
                {
                    result.add(unit);
                }
            }
            return result.toArray(new Unit[result.size()]);
        }
    }

    protected UnitValue()
    {
        // Zero millimetres.
        this(0, Unit.MM);
    }

    protected UnitValue(double value, Unit unit)
    {
        mUnit = unit;
        // Example: 1 cm becomes 1 / 2.54 inch times 72000, about 28346.46 mpt; 12 pt becomes 12000
        // mpt.
        switch (unit)
        {
        case MM:
            mValue = inchToMpt(value / 25.4);
            break;
        case CM:
            mValue = inchToMpt(value / 2.54);
            break;
        case MPT:
        case RELATIVE:
            mValue = value;
            break;
        case INCH:
            mValue = inchToMpt(value);
            break;
        case PT:
            mValue = value * 1000.0;
            break;
        default:
            mValue = value;
            break;
        }
    }

    public static double inchToMpt(double value)
    {
        return value * INCH_TO_MILIPOINTS;
    }

    public static double mptToInch(double value)
    {
        return value / INCH_TO_MILIPOINTS;
    }
    
    public static UnitValue fromMpt(int value)
    {
        // A zero reuses the shared NULL instance.
        return value == 0 ? NULL : new UnitValue(value, Unit.MPT);
    }
    
    public static UnitValue valueOf(double value, Unit unit)
    {
        // Zeros return the shared constant for their unit, which keeps that unit for later
        // conversions such as to.
        if (value == 0.0)
        {
            switch (unit)
            {
            case MM:
                return NULL_MM;
            case CM:
                return NULL_CM;
            case MPT:
                return NULL;
            case INCH:
                return NULL_INCH;
            case PT:
                return NULL_PT;
            case RELATIVE:
                return NULL_RELATIVE;
            }
        }
        return new UnitValue(value, unit);
    }

    public Unit getUnit()
    {
        return mUnit;
    }

    public double getValue(Unit unit, int decimals)
    {
        if (unit == null)
        {
            // A null unit returns the raw stored value without rounding.
            return mValue;
        }
        // Example: 28346.46 mpt in CM with 2 decimals is 0.3937 inch times 2.54, which is 1.0;
        // times 100, rounded, then divided by 100, it gives 1.0.
        final double pow = Math.pow(10, decimals);
        switch (unit)
        {
        case MM:
            return (double) Math.round(mptToInch(mValue) * 25.4 * pow) / pow;
        case CM:
            return (double) Math.round(mptToInch(mValue) * 2.54 * pow) / pow;
        case MPT:  
        case RELATIVE:
            return (double) Math.round(mValue * pow) / pow;
        case INCH:
            return (double) Math.round(mptToInch(mValue) * pow) / pow;
        case PT:
            return (double) Math.round(mValue / 1000.0 * pow) / pow;
        }

        // All six units have a case, so this line is not reached for a non-null unit.
        return mValue;
    }

    public int getMpt()
    {
        // Truncates toward zero, so 28346.46 mpt gives 28346.
        return (int) mValue;
    }

    public double getValue(Unit unit)
    {
        // Two decimals, the precision that equals, hashCode and compareTo also use.
        return getValue(unit, 2);
    }

    public String toString()
    {
        return toString(Unit.CM);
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
        // A relative value ignores the requested unit and prints its number with a percent sign;
        // 50 relative gives "50.0%".
        if (isRelative())
        {
            return String.valueOf(getValue(Unit.RELATIVE, decimals)) + "%";
        }
        // Example: 1 cm printed in MM gives "10.0mm".
        return String.valueOf(getValue(unit, decimals)) + unit.toString();
    }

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
        final UnitValue other = (UnitValue) obj;
        // Values that round to the same two-decimal millipoint number are equal, for example
        // 100.001 and 100.004 mpt.
        return equalsInMPT(other);
    }

    private boolean equalsInMPT(UnitValue value)
    {
        if (value == null)
        {
            return false;
        }
        long thisValue = Double.doubleToLongBits(getValue(Unit.MPT));
        long comparedValue = Double.doubleToLongBits(value.getValue(Unit.MPT));

        if (thisValue == comparedValue)
        {
            return true;
        }

        return false;
    }

    public int hashCode()
    {
        final int prime = 31;
        // Hashes the same rounded millipoint value that equals compares, so equal values share a
        // hash.
        final long bits = Double.doubleToLongBits(getValue(Unit.MPT));
        return prime + (int) (bits ^ (bits >>> 32));
    }
    
    /**
     * Parses the given string into a unit value. <br>
     * The string must be of pattern <code>NUMBER UNIT</code> (e.g. <code>1 cm</code>). <br>
     * Some examples:<br>
     * <ul>
     * <li>1cm</li>
     * <li>1.7 mm</li>
     * <li>1</li>
     * </ul><br>
     * If the unit is omitted, the given default unit will be used.
     * 
     * @param s the string to parse
     * @param defaultUnit the default unit to be used if the string contains no unit
     * @return the parsed unit value
     * @exception ParseException if the string cannot be parsed as unit value
     * @exception NullPointerException if <code>s</code> is <code>null</code>
     */
    public static UnitValue parse(String s, Unit defaultUnit) throws ParseException
    {
        double value;
        Unit unit;
        s = s.trim();
        int i = 0;
        int strLen = s.length();
        StringBuffer numberStr = new StringBuffer();
        StringBuffer unitStr = new StringBuffer();
        
        // Process digits
        while (i < strLen)
        {
            char ch = s.charAt(i);
            // A sign is accepted only as the first character; digits and dots may repeat, so
            // "1.2.3" is collected here and then rejected by parseDouble.
            if (Character.isDigit(ch) || (ch == '.') || (i == 0 && ch == '+') || (i == 0 && ch == '-'))
            {
                numberStr.append(ch);
                i++;                
            }
            else
            {
                break;
            }
        }
        
        // Process unit
        while (i < strLen)
        {
            // Everything after the number, spaces included, is taken as unit text, such as " mm"
            // in "1.7 mm".
            char ch = s.charAt(i);
            unitStr.append(ch);
            i++;
        }
        
        String numberS = numberStr.toString().trim();
        String unitS = unitStr.toString().trim();

        try
        {
            // The number is parsed first, so text such as "cm" with no digits fails as an illegal
            // expression before the unit is looked at.
            value = Double.parseDouble(numberS);
            if (unitStr.toString().length() == 0)
            {
                unit = defaultUnit;
            }
            else if ("%".equals(unitS))
            {
                // "50%" gives a relative value of 50.
                unit = Unit.RELATIVE;
            }
            else
            {
                try
                {
                    unit = Unit.valueOf(unitS.toUpperCase());
                }
                catch (IllegalArgumentException e)
                {
                    throw new ParseException("Unknown unit '" + unitS + "' in '" + s + "'", -1);
                }
            }
            // Reachable only when the text has no unit and defaultUnit is null.
            if (unit == null)
            {
                throw new ParseException("Unknown unit '" + unitS + "' in '" + s + "'", -1);
            }
            // Always a new instance, even for zero, unlike valueOf.
            return new UnitValue(value, unit);
        }
        catch (NumberFormatException ex)
        {
            ParseException pe = new ParseException("Illegal unit value expression '" + s + "'", -1);
            pe.initCause(ex);
            throw pe;
        }
    }

    public boolean isRelative()
    {
        return Unit.RELATIVE.equals(mUnit);
    }
    
    public UnitValue to(Unit unit)
    {
        // Converting to another unit goes through getValue with two decimals; 1 inch to CM gives
        // 2.54 cm.
        return unit == mUnit ? this : new UnitValue(getValue(unit), unit);
    }

    public int compareTo(Object o)
    {
        // The argument must be a UnitValue, otherwise the cast throws ClassCastException.
        UnitValue other = (UnitValue) o;
        // Ordering uses whole millipoints, so 100.2 and 100.4 mpt compare as 0 while equals still
        // tells them apart.
        final long thisValue = Math.round(getValue(UnitValue.Unit.MPT));
        final long otherValue = Math.round(other.getValue(UnitValue.Unit.MPT));
        if (thisValue < otherValue)
        {
            return -1;
        }
        if (thisValue > otherValue)
        {
            return 1;
        }
        return 0;
    }
}
