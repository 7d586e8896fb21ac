/*
 * Thrown by AFPTransformWorker when the input cannot be turned into a single page segment or
 * overlay, for example because of a second page or a field type that is not allowed.
 */
package de.dorrevia.mtext.afpbox.tools.transform;

import de.dorrevia.mtext.afpbox.exceptions.AFPException;

/**
 * Raised when an AFP document cannot be transformed.
 */
public class AFPTransformException
    extends AFPException
{
    public AFPTransformException()
    {
    }

    public AFPTransformException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public AFPTransformException(String message)
    {
        super(message);
    }

    public AFPTransformException(Throwable cause)
    {
        super(cause);
    }
}
