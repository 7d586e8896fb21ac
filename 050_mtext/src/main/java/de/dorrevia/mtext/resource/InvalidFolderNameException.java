package de.dorrevia.mtext.resource;

/**
 * Exception thrown, when a value for a folder name (MTextCS paths) is not of the
 * correct form (e.g. containing '\\').
 * @bsname InvalidFolderNameException
 */
public class InvalidFolderNameException extends InvalidNameException
{

    /**
     * Unchecked through InvalidNameException, so FolderName declares it but callers need not catch
     * it. Keep this serialVersionUID for serialized compatibility.
     */
    private static final long serialVersionUID = 5585111648410686211L;

    public InvalidFolderNameException(String message)
    {
        super(message);
    }

    public InvalidFolderNameException(String message, Exception reason)
    {
        super(message, reason);
    }

    public InvalidFolderNameException()
    {
        super();
    }

    public InvalidFolderNameException(Exception reason)
    {
        super(reason);
    }
}
