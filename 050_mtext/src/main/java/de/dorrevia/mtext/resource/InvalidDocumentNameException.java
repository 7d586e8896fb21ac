package de.dorrevia.mtext.resource;

/**
 * Exception thrown, when a value for a document name (MTextCS paths) is not of the
 * correct form (e.g. containing '\\').
 * @bsname InvalidDocumentNameException
 */
public class InvalidDocumentNameException extends InvalidNameException
{

    /**
     * Unchecked like its base InvalidNameException, so callers need not catch it. The fixed
     * serialVersionUID keeps serialized forms compatible.
     */
    private static final long serialVersionUID = 6916063293416419006L;

    public InvalidDocumentNameException(String message)
    {
        super(message);
    }

    public InvalidDocumentNameException(String message, Exception reason)
    {
        super(message, reason);
    }

    public InvalidDocumentNameException()
    {
        super();
    }

    public InvalidDocumentNameException(Exception reason)
    {
        super(reason);
    }
}
