package de.dorrevia.mtext.afpbox.exceptions;

/**
 * Raised when a local ID is used that no map structured field has mapped to a resource.
 */
public class AFPResourceNotMappedException
    extends AFPException
{
    public AFPResourceNotMappedException(String message)
    {
        super(message);
    }
}
