package de.dorrevia.mtext.pclbox.exceptions;

/**
 * Raised for PCL errors that fit no narrower type.
 */
public class PCLAssortedException
    extends PCLException
{
    public PCLAssortedException(String message)
    {
        super(message);
    }

    public PCLAssortedException(Throwable cause)
    {
        super(cause);
    }
}
