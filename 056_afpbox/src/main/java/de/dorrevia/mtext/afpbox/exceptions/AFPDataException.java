package de.dorrevia.mtext.afpbox.exceptions;

/**
 * Raised for invalid, unexpected or corrupt AFP data.
 */
public class AFPDataException
    extends AFPException
{
    public AFPDataException(String message)
    {
        super(message);
    }

    public AFPDataException(Throwable cause)
    {
        super(cause);
    }

    public AFPDataException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
