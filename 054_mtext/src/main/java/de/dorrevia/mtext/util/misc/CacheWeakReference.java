/*
 * Offers the get() method of a weak reference but keeps a strong reference. The referent is never
 * released by garbage collection while this object is reachable.
 */
package de.dorrevia.mtext.util.misc;

import java.lang.ref.ReferenceQueue;

/**
 * This auxilliary class mimics a weak reference but holds its referent
 * strongly.
 */
public class CacheWeakReference
{
    /* ====================================================================== */

    Object mRef;

    /* ====================================================================== */

    public CacheWeakReference (Object referent)
    {
        mRef = referent;
    }

    /* ---------------------------------------------------------------------- */

    public CacheWeakReference (Object referent, ReferenceQueue q)
    {
        // The queue is ignored; nothing is ever enqueued on it.
        mRef = referent;
    }

    
    /* ====================================================================== */

    
    /**
     * @see java.lang.ref.WeakReference#get()
     */
    public Object get ()
    {
        return mRef;
    }

    /* ====================================================================== */
    
} // end class
