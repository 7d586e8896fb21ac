package de.dorrevia.mtext.format;

/**
 * Signals that a document could not be formatted.
 */
public class FormatterException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public FormatterException(String message)
    {
        super(message);
    }

    /**
     * @param cause the inner exception
     */
    public FormatterException(Throwable cause)
    {
        super(cause);
    }

    /**
     * @param message the detail message
     * @param cause the inner exception
     */
    public FormatterException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
