package de.dorrevia.mtext.afpbox.exceptions;

import java.io.IOException;

/**
 * Base of the exceptions that AFP parsing, the DOM, the tools and the painters raise. It is an
 * IOException, so methods that read AFP data declare IOException alone and still pass it on.
 */
public class AFPException
    extends IOException
{
    /**
     * Set once the exception has been logged, so that the levels it passes through on the way up
     * log it only once.
     */
    public boolean mIsAlreadyLogged = false;

    public AFPException()
    {
    }

    public AFPException(String message)
    {
        super(message);
    }

    public AFPException(Throwable cause)
    {
        super(cause);
    }

    public AFPException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
