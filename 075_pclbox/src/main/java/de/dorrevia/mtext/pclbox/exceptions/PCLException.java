package de.dorrevia.mtext.pclbox.exceptions;

import java.io.IOException;

/**
 * Base of the exceptions that PCL parsing and painting raise. It is an IOException, so the raw
 * handlers, which declare IOException, pass it on.
 */
public class PCLException
    extends IOException
{
    public PCLException(String message)
    {
        super(message);
    }

    public PCLException(Throwable cause)
    {
        super(cause);
    }

    public PCLException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
