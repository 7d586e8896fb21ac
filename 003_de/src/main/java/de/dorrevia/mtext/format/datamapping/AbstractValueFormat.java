/*
 * Base for value formats, where subclasses implement parse to turn text into an object and format
 * to render a value for a locale. Each instance also carries escape options, a flag for whether
 * default escape options apply, and an optional script. A non-empty script marks the format as
 * computed. The protected copy constructor lets subclass clones take over these shared fields.
 */
package de.dorrevia.mtext.format.datamapping;

import de.dorrevia.mtext.util.StringUtilities;

import java.util.Locale;

public abstract class AbstractValueFormat
{
    /**
     * Starts at -1, the same value hashCode substitutes whenever default escape options are in
     * use.
     */
    protected int mEscapeOptions = -1;
    
    protected boolean mUseDefaultEscapeOptions = true;
    
    protected String mScript = null;

    public AbstractValueFormat()
    {
    }
    
    protected AbstractValueFormat(AbstractValueFormat format)
    {
        mEscapeOptions = format.mEscapeOptions;
        mUseDefaultEscapeOptions = format.mUseDefaultEscapeOptions;
        mScript = format.mScript;
    }
    
    public abstract Object parse(String value);

    public abstract String format(String value, Locale locale);
    
    public int getEscapeOptions()
    {
        return mEscapeOptions;
    }

    public void setEscapeOptions(int escapeOptions)
    {
        mEscapeOptions = escapeOptions;
    }
    
    /**
     * Null and empty scripts both count as not computed, as judged by StringUtilities.isEmpty.
     */
    public boolean isComputed()
    {
        return !StringUtilities.isEmpty(mScript);
    }
    
    public String getScript()
    {
        return mScript;
    }
    
    @Override
    public int hashCode()
    {
        int result = getClass().hashCode();
        // With default escape options on, -1 replaces the stored options so they don't change the
        // hash. Equal objects still hash alike because equals compares both the flag and
        // mEscapeOptions.
        result = 31 * result + (!mUseDefaultEscapeOptions ? mEscapeOptions : -1);
        result = result * 31 + (mScript == null ? 0 : mScript.hashCode());
        return result;
    }
    
    @Override
    public abstract AbstractValueFormat clone();

    public void setScript(String script)
    {
        mScript = script;
    }

    public boolean isUseDefaultEscapeOptions()
    {
        return mUseDefaultEscapeOptions;
    }

    public void setUseDefaultEscapeOptions(boolean useDefaultEscapeOptions)
    {
        mUseDefaultEscapeOptions = useDefaultEscapeOptions;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Also rejects null before the cast.
        if (!(obj instanceof AbstractValueFormat))
            return false;
        
        AbstractValueFormat abFormat = (AbstractValueFormat)obj;
        
        // Important: We don't want to allow the comparison between different subclasses of
        //            AbstractValueFormat
        if (!(getClass().equals(obj.getClass())))
            return false;
        
        if (mEscapeOptions != abFormat.mEscapeOptions)
            return false;
        if (mUseDefaultEscapeOptions != abFormat.mUseDefaultEscapeOptions)
            return false;
        // Null-safe script check: two null scripts match, while a null and a non-null script never
        // match.
        if (!((mScript == null && abFormat.mScript == null) || (mScript != null && mScript.equals(abFormat.mScript))))
            return false;
        
        return true;
    }
}
