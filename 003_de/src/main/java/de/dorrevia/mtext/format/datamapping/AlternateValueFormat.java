/*
 * Combines several value formats, sending formatting to one fixed format while parsing tries a
 * default format first and then each alternative in order. A parse attempt counts as failed when
 * it returns the very same String instance it was given, which is how BooleanValueFormat reports
 * that no conversion applied. Clone and equals both descend into every nested format.
 */
package de.dorrevia.mtext.format.datamapping;

import java.util.Arrays;
import java.util.Locale;

public class AlternateValueFormat extends AbstractValueFormat
{
    private final AbstractValueFormat mFormattingFormat;
    
    private final AbstractValueFormat mDefaultFormat;
    
    private final AbstractValueFormat[] mParsingAlternativeFormats;
    
    /**
     * The varargs array is stored as passed, without a copy.
     */
    public AlternateValueFormat(AbstractValueFormat formattingFormat, AbstractValueFormat defaultParseFormat, AbstractValueFormat... parsingAlternativeFormats)
    {
        mFormattingFormat = formattingFormat;
        mDefaultFormat = defaultParseFormat;
        mParsingAlternativeFormats = parsingAlternativeFormats;
    }
    
    @Override
    public Object parse(String value)
    {
        Object result = mDefaultFormat.parse(value);
        // Identity, not equals, detects failure. Example: a default of true/false with an
        // alternative X/"" given "X": the default returns the same "X", then the alternative
        // returns Boolean.TRUE.
        if (result == value)
        {
            for(AbstractValueFormat alternative : mParsingAlternativeFormats)
            {
                result = alternative.parse(value);
                if (result != value)
                    return result;
            }
        }
        
        // When every attempt fails, this is the input string itself.
        return result;
    }

    @Override
    public String format(String value, Locale locale)
    {
        return mFormattingFormat.format(value, locale);
    }

    @Override
    public AbstractValueFormat clone()
    {
        // Deep copy: every nested format is cloned, a null alternatives array stays null, and the
        // escape options and script of the base class are kept.
        AbstractValueFormat[] alternatives = null;
        if (mParsingAlternativeFormats != null)
        {
            int l = mParsingAlternativeFormats.length;
            alternatives = new AbstractValueFormat[l];
            for(int i = 0; i < l; ++i)
            {
                AbstractValueFormat f = mParsingAlternativeFormats[i];
                alternatives[i] = f.clone();
            }
        }
        
        AlternateValueFormat result = new AlternateValueFormat(mFormattingFormat.clone(), mDefaultFormat.clone(), alternatives);
        result.mEscapeOptions = mEscapeOptions;
        result.mUseDefaultEscapeOptions = mUseDefaultEscapeOptions;
        result.mScript = mScript;
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        // super.equals already requires the same runtime class and equal base fields, so the
        // instanceof check below only guards the cast.
        if (!super.equals(obj))
            return false;
        
        if (!(obj instanceof AlternateValueFormat))
            return false;

        AlternateValueFormat format = (AlternateValueFormat)obj;
        if (!mFormattingFormat.equals(format.mFormattingFormat))
            return false;
        if (!mDefaultFormat.equals(format.mDefaultFormat))
            return false;
        
        // Arrays.equals compares element by element with each element's equals, so order matters
        // and two null arrays count as equal.
        if (!Arrays.equals(mParsingAlternativeFormats, format.mParsingAlternativeFormats))
            return false;

        return true;
    }
    
    /**
     * Return default format that is tried first when parsing, before
     * any of the parsing alternative formats.
     */
    public AbstractValueFormat getDefaultFormat()
    {
        return mDefaultFormat;
    }

    public AbstractValueFormat getFormattingFormat()
    {
        return mFormattingFormat;
    }

    /**
     * Returns the stored array itself, so writing into it changes which alternatives parse tries.
     */
    public AbstractValueFormat[] getParsingAlternativeFormats()
    {
        return mParsingAlternativeFormats;
    }
}
