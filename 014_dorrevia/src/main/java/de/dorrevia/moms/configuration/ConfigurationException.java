package de.dorrevia.moms.configuration;

/**
 * Thrown when a moms configuration can't be read, parsed or used.
 */
public class ConfigurationException extends Exception
{
  private static final long serialVersionUID = 1L;

  public ConfigurationException(String message)
  {
    super(message);
  }

  public ConfigurationException(Throwable cause)
  {
    super(cause);
  }

  public ConfigurationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
