package de.dorrevia.mtext.tonic.api.provisioning;

/**
 * This exception is thrown by a {@link DataProvisioningService} in case of errors.
 * Specific details can be found in the message.
 */
public class DataProvisioningException extends Exception
{
    public DataProvisioningException(final String message)
    {
        super(message);
    }

    /**
     * Wraps a lower-level failure, keeping it reachable through getCause and in stack traces.
     */
    public DataProvisioningException(final String message, final Throwable cause)
    {
        super(message, cause);
    }
}
