/*
 * Shared helpers for options classes. They write settings as "path.prop=value" lines, read typed
 * entries from a Context and turn plain strings into booleans, ints or decoded passwords. Most
 * failures are reported through Debug and replaced by the caller's default instead of being
 * thrown; locateContext(String) returns null instead. Subclasses render themselves through
 * toString(indent), which the no-argument toString calls with an empty indent.
 */
package de.dorrevia.mtext.util.misc;

import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextBooleanFormatException;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.context.ContextFactory;
import de.dorrevia.util.context.ContextNumberFormatException;

/**
 * This class holds some common methods dealing with options and properties
 */
public abstract class AbstractOptions
{
    /* ====================================================================== */

    protected static final String DELIM = ".";

    /* ====================================================================== */

    protected void prop2String (StringBuffer res, String path,
        String prop, String value)
    {
        // Appends one line of the form path.prop=value plus a newline; path "db", prop "port",
        // value "5432" gives "db.port=5432\n". No escaping is applied, so a value containing a
        // newline spans several output lines.
        res.append(path);
        res.append(DELIM);
        res.append(prop);
        res.append("=");
        res.append(value);
        res.append("\n");
    }

    /* ---------------------------------------------------------------------- */

    protected void prop2String (StringBuffer res, String path,
        String prop, int value)
    {
        // String.valueOf writes 42 as "42".
        prop2String(res, path, prop, String.valueOf(value));
    }

    /* ---------------------------------------------------------------------- */

    protected void prop2String (StringBuffer res, String path,
        String prop, boolean value)
    {
        // Booleans are written as "true" or "false".
        prop2String(res, path, prop, String.valueOf(value));
    }

    /* ====================================================================== */
    
    /**
     * This internal method returns the decrypted value based on an encoded 
     * value.
     *   
     * @param value the encoded data
     * 
     * @return the decoded value or the default value
     */
    public static String getPasswordValue (String value, String defaultValue)
    {
        // A null encoded value yields the default without any decoding attempt.
        if (value == null)
        {
            return defaultValue;
        }
        
        // Any Throwable from decoding, not only checked exceptions, is caught, reported and
        // replaced by the default, so callers never see a decode failure.
        try
        {
            return PasswordEncryptor.decode(value);
        }
        catch (Throwable e)
        {
            Debug.reportException("Error decrypting password.", e, 2);
            return defaultValue;
        }
    }
    
    /* ====================================================================== */

    /**
     * This abstract method must be implemented for generating the 
     * String representation of this options object.
     */
    public abstract String toString (String indent);
    
    /* ---------------------------------------------------------------------- */
    
    /**
     * @see java.lang.Object#toString()
     */
    public String toString ()
    {
        return toString("");
    }

    /* ====================================================================== */
    
    public static Context locateContext (String resourceLocator, 
            Context defaultContext)
    {
        Context result;
        
        try
        {
            // If the locator cannot be resolved, the supplied default is used instead; that
            // default may itself be null, which the check below handles.
            result = ContextFactory.getInstance(resourceLocator);
        }
        catch (ContextException e)
        {
            result = defaultContext;
        }
        
        // Whichever context was chosen is refreshed before being returned; a refresh failure is
        // only reported, and the unrefreshed context is still returned.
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
    
    /* ---------------------------------------------------------------------- */
    
    public static Context locateContext(String resourceLocator)
    {
        try
        {
            // Getting the registered default context can itself throw; this overload then returns
            // null, so callers must check the result.
            return locateContext(resourceLocator,
                                    DefaultContextFactory.getInstance());
        }
        catch (ContextException ex)
        {
            Debug.message("Context read error.", 2);
            return null;
        }
    }
    
    /* ====================================================================== */
    
    public static boolean getContextBoolean (Context context, 
        String [] sectionPath, String entry, boolean defaultValue)
    {
        try
        {
            // Only a malformed boolean is caught and mapped to the default here; a null context
            // fails with NullPointerException.
            return context.getBoolean(sectionPath, entry, defaultValue);
        }
        catch (ContextBooleanFormatException e)
        {
            Debug.reportException("Context read error - invalid boolean format.",
                                e, 2);
            return defaultValue;
        }
    }
    
    /* ---------------------------------------------------------------------- */

    public static int getContextInteger (Context context, 
        String [] sectionPath, String entry, int defaultValue)
    {
        try
        {
            // Only a malformed number is caught and mapped to the default here; a null context
            // fails with NullPointerException.
            return context.getInteger(sectionPath, entry, defaultValue);
        }
        catch (ContextNumberFormatException e)
        {
            Debug.reportException("Context read error - invalid int format.",
                    e, 2);
            return defaultValue;
        }
    }
    
    /* ====================================================================== */

    /**
     * This internal method parses a text that is supposed to be a boolean
     * expression. 
     */
    public static boolean getBooleanValue (String value, boolean defaultValue)
    {
        // Matching ignores case but not surrounding whitespace: "YES" gives true, while " yes" or
        // "on" falls through to the default.
        if (value == null)
            return defaultValue;
        
        if ("true".equalsIgnoreCase(value))
            return true;
        if ("yes".equalsIgnoreCase(value))
            return true;
        if ("1".equalsIgnoreCase(value))
            return true;
        
        if ("false".equalsIgnoreCase(value))
            return false;
        if ("no".equalsIgnoreCase(value))
            return false;
        if ("0".equalsIgnoreCase(value))
            return false;
        
        return defaultValue;
    }
    
    /* ---------------------------------------------------------------------- */
    
    /**
     * This internal method parses a text that is supposed to be a number
     * expression. 
     */
    public static int getIntValue (String value, int defaultValue)
    {
        if (value == null)
            return defaultValue;
        
        try
        {
            // parseInt accepts an optional sign but no spaces or decimals. "-12" gives -12, while
            // "12.0", " 12" or a value beyond the int range gives the default.
            return Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
            return defaultValue;
        }
    }

    /* ====================================================================== */

} // end class
