package de.dorrevia.extension;

/**
 * Checked exception for failures while loading, configuring or running an extension.
 */
public class ExtensionException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ExtensionException(String message)
    {
        super(message);
    }

    public ExtensionException(Throwable cause)
    {
        super(cause);
    }

    public ExtensionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
