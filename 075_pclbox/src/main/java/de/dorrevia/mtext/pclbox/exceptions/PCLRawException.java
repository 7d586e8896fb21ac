package de.dorrevia.mtext.pclbox.exceptions;

/**
 * Raised when the raw PCL stream breaks its rules, e.g. a command in the wrong mode.
 */
public class PCLRawException
    extends PCLException
{
    public PCLRawException(String message)
    {
        super(message);
    }

    public PCLRawException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
