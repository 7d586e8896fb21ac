package de.dorrevia.mtext.format;

/**
 * Signals that a post processor of the formatted output failed.
 */
public class PostProcessorException extends FormatterException
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     * @param cause the inner exception
     */
    public PostProcessorException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
