/*
 * Maps booleans to and from a configurable pair of words. parse matches text case-insensitively
 * against the true word, then the false word, and otherwise returns the input instance unchanged
 * so AlternateValueFormat can detect the miss. format first reads the value through
 * DataModelNodeValueSerializer.deserializeBoolean and writes the matching word, passing other
 * values through untouched. Factory methods supply the default word pairs, and clone goes through
 * the copy constructor so escape options and script are kept.
 */
package de.dorrevia.mtext.format.datamapping;

import java.util.Locale;

public class BooleanValueFormat extends AbstractValueFormat
{
    private String mTrueValue;
    private String mFalseValue;

    public BooleanValueFormat(String trueValue, String falseValue)
    {
        mTrueValue = trueValue;
        mFalseValue = falseValue;
    }
    
    protected BooleanValueFormat(BooleanValueFormat format)
    {
        super(format);
        
        mTrueValue = format.mTrueValue;
        mFalseValue = format.mFalseValue;
    }
    
    public String getTrueValue()
    {
        return mTrueValue;
    }

    public String getFalseValue()
    {
        return mFalseValue;
    }
    
    public void setFalseValue(String falseValue)
    {
        mFalseValue = falseValue;
    }
    
    public void setTrueValue(String trueValue)
    {
        mTrueValue = trueValue;
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        // Extends the base hash with both words; a null word adds 0, in line with the null-safe
        // comparison in equals.
        result = 31 * result + (mFalseValue == null ? 0 : mFalseValue.hashCode());
        result = 31 * result + (mTrueValue == null ? 0 : mTrueValue.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!super.equals(obj))
            return false;
        
        if (!(obj instanceof BooleanValueFormat))
            return false;

        BooleanValueFormat format = (BooleanValueFormat)obj;
        
        if (mTrueValue == null ? format.mTrueValue != null : !mTrueValue.equals(format.mTrueValue))
            return false;
        if (mFalseValue == null ? format.mFalseValue != null : !mFalseValue.equals(format.mFalseValue))
            return false;
        
        return true;
    }

    public static BooleanValueFormat createInputDefault()
    {
        // Uses the Boolean.toString forms "true" and "false" as the two words.
        return new BooleanValueFormat(Boolean.TRUE.toString(), Boolean.FALSE.toString());
    }
    
    public static BooleanValueFormat createOutputDefault()
    {
        // Renders true as X and false as an empty string.
        return new BooleanValueFormat("X", "");
    }

    @Override
    public Object parse(String value)
    {
        String trueValue = getTrueValue();
        String falseValue = getFalseValue();
        // The true word is checked first, so if both words are equal ignoring case, that text
        // parses as TRUE. A null word never matches.
        if (trueValue != null && trueValue.equalsIgnoreCase(value))
            return Boolean.TRUE;
        if (falseValue != null && falseValue.equalsIgnoreCase(value))
            return Boolean.FALSE;

        // No conversion available.
        return value;
    }

    @Override
    public String format(String value, Locale locale)
    {
        Boolean b = DataModelNodeValueSerializer.deserializeBoolean(value);
        // When deserializeBoolean yields null, the text is returned unchanged.
        if (b != null)
            return b.booleanValue() ? getTrueValue() : getFalseValue();
        else
            return value;
    }

    /**
     * Same word pair as createInputDefault, but typed as the base class.
     */
    public static AbstractValueFormat createSettingsOutput()
    {
        return new BooleanValueFormat(Boolean.TRUE.toString(), Boolean.FALSE.toString());
    }

    @Override
    public AbstractValueFormat clone()
    {
        BooleanValueFormat result = new BooleanValueFormat(this);
        return result;
    }
}
