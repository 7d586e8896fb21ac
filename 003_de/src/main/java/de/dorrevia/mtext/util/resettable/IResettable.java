package de.dorrevia.mtext.util.resettable;

/**
 * Something holding cached state that the ResettableRegistry can drop.
 */
public interface IResettable
{
    /** Drops the cached state. */
    void reset();
}
