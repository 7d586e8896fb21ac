package de.dorrevia.mtext.afpbox.exceptions;

/**
 * Raised when the JRE has no charset for an AFP code page.
 */
public class AFPCharsetException
    extends AFPException
{
    public AFPCharsetException(Throwable cause)
    {
        super(cause);
    }
}
