package de.dorrevia.mtext.afpbox.exceptions;

/**
 * Raised for AFP errors that fit no narrower type, such as unsupported settings or failed conversions.
 */
public class AFPAssortedException
    extends AFPException
{
    public AFPAssortedException(String message)
    {
        super(message);
    }

    public AFPAssortedException(Throwable cause)
    {
        super(cause);
    }

    public AFPAssortedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
