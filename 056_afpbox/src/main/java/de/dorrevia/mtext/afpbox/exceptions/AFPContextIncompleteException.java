package de.dorrevia.mtext.afpbox.exceptions;

/**
 * Raised when the descriptors that an object needs for processing are missing.
 */
public class AFPContextIncompleteException
    extends AFPException
{
    public AFPContextIncompleteException(String message)
    {
        super(message);
    }
}
