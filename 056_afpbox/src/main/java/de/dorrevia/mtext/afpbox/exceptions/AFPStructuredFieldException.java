package de.dorrevia.mtext.afpbox.exceptions;

/**
 * Raised when a structured field cannot be read or has an invalid introducer.
 */
public class AFPStructuredFieldException
    extends AFPException
{
    public AFPStructuredFieldException(String message)
    {
        super(message);
    }
}
