package de.dorrevia.mtext.resource;

/**
 * Exception thrown, when a value for a fragment or resource name (MTextCS paths) is not of the
 * correct form (e.g. containing '\\').
 * @bsname InvalidNameException
 */
public class InvalidNameException extends RuntimeException
{

    /**
     * Extends RuntimeException, so every name exception is unchecked. The fixed serialVersionUID
     * keeps serialized forms compatible.
     */
    private static final long serialVersionUID = -934472998088200489L;

    public InvalidNameException(String message)
    {
        super(message);
    }

    public InvalidNameException(String message, Exception reason)
    {
        super(message, reason);
    }

    public InvalidNameException()
    {
        super();
    }

    public InvalidNameException(Exception reason)
    {
        super(reason);
    }
}
