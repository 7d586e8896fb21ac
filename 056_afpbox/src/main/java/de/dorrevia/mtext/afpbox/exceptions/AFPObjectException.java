package de.dorrevia.mtext.afpbox.exceptions;

/**
 * Raised when the structure of AFP objects is broken, e.g. a begin without its end or a misplaced field.
 */
public class AFPObjectException
    extends AFPException
{
    public AFPObjectException(String message)
    {
        super(message);
    }
}
