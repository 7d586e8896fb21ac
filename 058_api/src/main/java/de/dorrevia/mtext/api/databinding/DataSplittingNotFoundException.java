/*
 * Signals that no data splitting could be found. Its four constructors only pass an optional
 * message, and either one cause or a collection of causes, on to the superclass.
 */
package de.dorrevia.mtext.api.databinding;

import de.dorrevia.mtext.api.MTextException;

import java.util.Collection;

/**
 * Exception thrown if no data splitting can be found.
 */
public class DataSplittingNotFoundException extends MTextException
{
    public DataSplittingNotFoundException()
    {
    }

    public DataSplittingNotFoundException(String message)
    {
        super(message);
    }

    public DataSplittingNotFoundException(String message, Throwable reason)
    {
        super(message,reason);
    }

    public DataSplittingNotFoundException(String message, Collection reasons)
    {
        super(message,reasons);
    }
}
