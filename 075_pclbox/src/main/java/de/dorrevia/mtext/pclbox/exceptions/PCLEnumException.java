package de.dorrevia.mtext.pclbox.exceptions;

/**
 * Raised when a code has no constant in the enum that should hold it.
 */
public class PCLEnumException
    extends PCLException
{
    public PCLEnumException(String message)
    {
        super(message);
    }
}
