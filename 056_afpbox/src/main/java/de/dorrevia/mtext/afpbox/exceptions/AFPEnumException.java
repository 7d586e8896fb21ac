package de.dorrevia.mtext.afpbox.exceptions;

/**
 * Raised when a code has no constant in the enum that should hold it.
 */
public class AFPEnumException
    extends AFPException
{
    public AFPEnumException(String message)
    {
        super(message);
    }
}
