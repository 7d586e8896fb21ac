package de.dorrevia.mtext.afpbox.exceptions;

/**
 * Raised when a triplet needs context that is missing or does not fit.
 */
public class AFPTripletContextException
    extends AFPException
{
    public AFPTripletContextException(String message)
    {
        super(message);
    }
}
