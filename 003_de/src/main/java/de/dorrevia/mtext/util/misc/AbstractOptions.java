/*
 * Shared helpers for option classes, for writing settings as text and reading them back with
 * defaults. prop2String appends one "path.name=value" line, and toString() calls the subclass's
 * toString(String) with an empty path, so lines then start with the delimiter, as in ".port=80".
 * The static readers turn malformed context values, unparsable strings, failed password decoding
 * and failed context lookups into the given default, or null, and report through Debug where
 * shown.
 */
package de.dorrevia.mtext.util.misc;

import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextBooleanFormatException;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.context.ContextFactory;
import de.dorrevia.util.context.ContextNumberFormatException;

/**
 * This class defines serveral helper methods that are available in the options
 * classes of mText.
 * 
 */
public abstract class AbstractOptions
{
    protected static final String DELIM = ".";

    protected void prop2String(StringBuffer aS, String aPath, String aName, String aValue)
    {
        aS.append(aPath);
        aS.append(DELIM);
        aS.append(aName);
        aS.append("=");
        aS.append(aValue);
        aS.append("\n");
    }

    protected void prop2String(StringBuffer aS, String aPath, String aName, int aValue)
    {
        prop2String(aS, aPath, aName, String.valueOf(aValue));
    }

    protected void prop2String(StringBuffer aS, String aPath, String aName, boolean aValue)
    {
        prop2String(aS, aPath, aName, String.valueOf(aValue));
    }

    abstract public String toString(String aPath);

    @Override
    public String toString()
    {
        return toString("");
    }

    /**
     * Returns aDefault for null input, and also when PasswordEncryptor.decode throws anything;
     * that failure is reported.
     */
    public static String getPasswordValue(String aValue, String aDefault)
    {
        if (aValue == null)
            return aDefault;
        else
        {
            String s = aValue;
            try
            {
                s = PasswordEncryptor.decode(aValue);
            }
            catch (Throwable e)
            {
                Debug.reportException("Error decrypting password.", e, 2);
                s = aDefault;
            }

            return s;
        }
    }

    /**
     * Uses the context from DefaultContextFactory as the fallback; a ContextException while
     * getting that fallback makes the result null.
     */
    public static Context locateContext(String aLocator)
    {
        try
        {
            return locateContext(aLocator, DefaultContextFactory.getInstance());
        }
        catch (ContextException e)
        {
            Debug.message("Context read error.", 2);
            return null;
        }
    }

    /**
     * Falls back to aDefault when the locator cannot be resolved. A non-null result is refreshed
     * before it is returned; a failed refresh is only reported, and the context is still returned.
     */
    public static Context locateContext(String aLocator, Context aDefault)
    {
        Context result;

        try
        {
            result = ContextFactory.getInstance(aLocator);
        }
        catch (ContextException e)
        {
            result = aDefault;
        }

        if (result != null)
        {
            try
            {
                result.refresh();
            }
            catch (ContextException e)
            {
                Debug.reportException("Context refresh error.", e);
            }
        }

        return result;
    }

    /**
     * aDefault covers two cases: the context applies it to a missing key, and this method returns
     * it when the stored value is not a valid boolean.
     */
    public static boolean getContextBoolean(Context aContext, String[] aPath, String aKeyName,
            boolean aDefault)
    {
        try
        {
            return aContext.getBoolean(aPath, aKeyName, aDefault);
        }
        catch (ContextBooleanFormatException e)
        {
            Debug.reportException("Context read error - invalid boolean format.", e,
                    2);
            return aDefault;
        }
    }

    /**
     * Works like getContextBoolean, for integers.
     */
    public static int getContextInteger(Context aContext, String[] aPath, String aKeyName,
            int aDefault)
    {
        try
        {
            return aContext.getInteger(aPath, aKeyName, aDefault);
        }
        catch (ContextNumberFormatException e)
        {
            Debug.reportException("Context read error - invalid int format.", e, 2);
            return aDefault;
        }
    }

    /**
     * Accepts true/yes/1 and false/no/0 in any letter case; any other text, such as "on", and null
     * give aDefault.
     */
    public static boolean getBooleanValue(String aValue, boolean aDefault)
    {
        if (aValue == null)
            return aDefault;

        if ("true".equalsIgnoreCase(aValue))
            return true;

        if ("yes".equalsIgnoreCase(aValue))
            return true;

        if ("1".equalsIgnoreCase(aValue))
            return true;

        if ("false".equalsIgnoreCase(aValue))
            return false;

        if ("no".equalsIgnoreCase(aValue))
            return false;

        if ("0".equalsIgnoreCase(aValue))
            return false;

        return aDefault;
    }

    /**
     * Parses with Integer.parseInt, which does not trim, so " 5" and "5.0" both give aDefault.
     */
    public static int getIntValue(String aValue, int aDefault)
    {
        if (aValue == null)
            return aDefault;

        try
        {
            return Integer.parseInt(aValue);
        }
        catch (NumberFormatException e)
        {
            return aDefault;
        }
    }
}
