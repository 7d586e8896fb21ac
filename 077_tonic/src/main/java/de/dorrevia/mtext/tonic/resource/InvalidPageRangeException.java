/*
 * Unchecked-style exception carrying only a message for an invalid page range.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.tonic.exception.UncategorizedException;

public class InvalidPageRangeException
extends UncategorizedException
{
    public InvalidPageRangeException(String message)
    {
        super(message);
    }
}
