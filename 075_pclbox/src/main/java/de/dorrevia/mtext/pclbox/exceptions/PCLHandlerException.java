package de.dorrevia.mtext.pclbox.exceptions;

/**
 * Raised when a raw handler fails; it keeps the handler's exception as its cause.
 */
public class PCLHandlerException
    extends PCLException
{
    public PCLHandlerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
