package de.dorrevia.mtext.pclbox.exceptions;

/**
 * Raised for invalid, unexpected or corrupt PCL data.
 */
public class PCLDataException
    extends PCLException
{
    public PCLDataException(String message)
    {
        super(message);
    }

    public PCLDataException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
