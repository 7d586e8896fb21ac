package de.dorrevia.mtext.util.misc;

import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;
import de.dorrevia.util.seriem.SerieMContext;

/**
 * This is a kind of registry for a global default context.
 */
public class DefaultContextFactory
{
    /* ====================================================================== */

    private static Context mDefaultContext = null;
    
    /* ====================================================================== */
    
    public static void setInstance (Context value)
    {
        // Passing null restores the fallback to the SerieMContext instance.
        mDefaultContext = value;
    }
    
    /* ---------------------------------------------------------------------- */
    
    /**
     * Returns the default context if set. If no default context is registered
     * this method returns the instance of the {@link SerieMContext} class.
     * 
     * @return the default context instance 
     * 
     * @throws ContextException
     */
    public static Context getInstance () throws ContextException
    {
        // A registered context takes precedence; only the fallback lookup can raise
        // ContextException.
        return (mDefaultContext == null) ? SerieMContext.getInstance() : mDefaultContext;
    }

    /* ====================================================================== */
    
} // end class
