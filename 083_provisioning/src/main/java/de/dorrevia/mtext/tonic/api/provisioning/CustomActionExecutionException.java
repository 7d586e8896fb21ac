package de.dorrevia.mtext.tonic.api.provisioning;

/**
 * Thrown by a custom action execution service to indicate an error.
 */
public class CustomActionExecutionException extends Exception
{
    public CustomActionExecutionException(final String message)
    {
        super(message);
    }

    /**
     * The original failure stays reachable through getCause and in stack traces.
     */
    public CustomActionExecutionException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
