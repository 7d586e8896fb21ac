package de.dorrevia.mtext.config;

/**
 * Signals that a configuration (destinations, fonts, formatter settings) is invalid or can't be read.
 */
public class ConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * @param message the detail message
     */
    public ConfigurationException(String message)
    {
        super(message);
    }

    /**
     * @param cause the inner exception
     */
    public ConfigurationException(Throwable cause)
    {
        super(cause);
    }

    /**
     * @param message the detail message
     * @param cause the inner exception
     */
    public ConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
