package de.dorrevia.mtext.tonic.workbench.migration.convert;

/**
 * Signals an unexpected input model structure.
 */
public class BadModelException extends RuntimeException
{
    /**
     * Unchecked, so converter code can throw it without declaring it.
     */
    public BadModelException(String message)
    {
        super(message);
    }
}
