package de.dorrevia.mtext.tonic.serialize;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.exception.UncategorizedException;

/**
 * Signals that a value or an element could not be serialized or deserialized. Readers add the
 * input location and the name of the resource being read, so that an error can point into the
 * source. Handling goes to the preferred context exception handler, see
 * {@link UncategorizedException#handle()}.
 */
public class SerializationException extends UncategorizedException
{
    private static final long serialVersionUID = 1L;

    private InputLocation mLocation;
    private DocumentName mResourceName;

    public SerializationException()
    {
        super();
    }

    public SerializationException(String message)
    {
        super(message);
    }

    public SerializationException(Throwable cause)
    {
        super(cause);
    }

    public SerializationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public InputLocation getLocation()
    {
        return mLocation;
    }

    public void setLocation(InputLocation location)
    {
        mLocation = location;
    }

    public DocumentName getResourceName()
    {
        return mResourceName;
    }

    public void setResourceName(DocumentName resourceName)
    {
        mResourceName = resourceName;
    }
}
