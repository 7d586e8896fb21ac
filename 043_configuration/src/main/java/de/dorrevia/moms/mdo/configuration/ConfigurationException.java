package de.dorrevia.moms.mdo.configuration;

/**
 * Thrown when an M/OMS DO configuration can't be read, parsed or used.
 */
public class ConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message)
    {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
