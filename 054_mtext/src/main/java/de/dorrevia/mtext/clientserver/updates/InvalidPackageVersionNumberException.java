/*
 * Checked exception for a package version number that cannot be accepted.
 */
package de.dorrevia.mtext.clientserver.updates;

/**
 * Exception for an invalid package version number.
 *
 */
public class InvalidPackageVersionNumberException extends Exception
{
    /**
     * Each constructor hands its message and cause unchanged to Exception; this one leaves both
     * null.
     */
    public InvalidPackageVersionNumberException()
    {
        super();
    }

    public InvalidPackageVersionNumberException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public InvalidPackageVersionNumberException(String message)
    {
        super(message);
    }

    public InvalidPackageVersionNumberException(Throwable cause)
    {
        super(cause);
    }

}
