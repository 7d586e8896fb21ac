/*
 * Checked exception carrying a message, a cause or both; PackageInfo.getDependencyStructure
 * catches it when building a ProjectPackageDependencies from the depends value.
 */
package de.dorrevia.mtext.clientserver.updates;

public class DependencyException extends Exception
{
    public DependencyException(String message)
    {
        super(message);
    }

    public DependencyException(Throwable cause)
    {
        super(cause);
    }

    public DependencyException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
