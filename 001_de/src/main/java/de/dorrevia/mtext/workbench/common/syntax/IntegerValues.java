package de.dorrevia.mtext.workbench.common.syntax;

import de.dorrevia.mtext.editor.model.Constants;

import java.util.Arrays;

/**
 * This class holds multiple values that are represented by a comma separated list in MText, for example atIPStart.
 * Once constructed, an instance cannot be changed.
 */
public class IntegerValues
{
    /**
     * NONE writes values unchanged. TWIPSX converts each value with Constants.twipsToMTextX on
     * output.
     */
    public enum MTextConversion {NONE, TWIPSX}

    /**
     * The values of this instance. This field may have trailing zeros (but none are allowed in MText)
     */
    private final int[] mValues; 

    private final MTextConversion mConversion;
    
    
    public IntegerValues(int[] values)
    {
        this(values,true, MTextConversion.NONE);
    }

    public IntegerValues(int[] values, MTextConversion conversion)
    {
        this(values,true, conversion);
    }

    /**
     * @param values
     */
    private IntegerValues(int[] values, boolean clone, MTextConversion conversion)
    {
        // The public constructors copy the caller's array. setValue passes a fresh array with
        // clone false, so it is not copied twice.
        this.mValues = clone ? values.clone() : values;
        mConversion = conversion;
    }

    public int size()
    {
        return mValues.length;
    }
    
    public int getValue(int index)
    {
        return mValues[index];
    }

    /**
     * Returns whether or not this instance is "empty", i.e. if it does not cause a output of for example a atIPStart
     */
    public boolean isEmpty()
    {
        if (mValues.length==0)
            return true;
        // Under NONE, a first value of zero or below means empty. Under TWIPSX, a first value
        // below zero means empty.
        if (mValues[0] < 0 || (mConversion==MTextConversion.NONE && mValues[0] <=0))
            return true;
        return false;
    }

    /**
     * Creates a new IntegerValues instance that is similar to this instance, but with a different value (otherwise this instance remains unmodified!
     * @param index the index to be modified (must lie within range of the current list of values)
     * @param value the new value. No validation is done here!
     */
    public IntegerValues setValue(int index, int value)
    {
        int[] values = mValues.clone();
        values[index] = value;
        return new IntegerValues(values, false, mConversion);
    }

    /**
     * Returns a MText representation of this instance
     * @param separator the separator string to be used in the output
     */
    public String toMTextString(String separator)
    {
        StringBuffer result = new StringBuffer();
        for (int i=0; i<mValues.length; i++)
        {
            int value = mValues[i];
            // Output stops at the first negative value, or at the first zero under NONE, and later
            // values are dropped. With NONE, {3,0,5} gives "3".
            if (value < 0 || (mConversion == MTextConversion.NONE && value == 0))
                break;
            switch(mConversion)
            {
            case TWIPSX:
                value = Constants.twipsToMTextX(value,true);
                break;
            default:
                break;
            }
            // The separator goes before every value except the first.
            if (i > 0) result.append(separator);
            result.append(value);
        }
        return result.toString();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return toMTextString(",");
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hash and equality use only the values, not the conversion, so equal arrays with
        // different conversions compare equal.
        result = prime * result + Arrays.hashCode(mValues);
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
        IntegerValues other = (IntegerValues) obj;
        if (!Arrays.equals(mValues, other.mValues))
            return false;
        return true;
    }
}
