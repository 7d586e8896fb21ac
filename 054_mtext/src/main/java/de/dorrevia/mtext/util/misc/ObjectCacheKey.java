package de.dorrevia.mtext.util.misc;

/**
 * This is the key object for objects which are stored in the object
 * cache {@link ObjectCache}.
 */
public abstract class ObjectCacheKey
{

    public abstract boolean equals(Object pKey);
    public abstract int hashCode();

}
