package de.dorrevia.mtext.afpbox.exceptions;

/**
 * Raised when a referenced AFP resource cannot be found.
 */
public class AFPResourceNotFoundException
    extends AFPException
{
    public AFPResourceNotFoundException(String message)
    {
        super(message);
    }
}
