/*
 * Unchecked exception declared by the package builder methods, carrying only a message.
 */
package de.dorrevia.mtext.api.activation;

import de.dorrevia.mtext.api.MTextRuntimeException;

public class BuilderAlreadyClosedException
        extends MTextRuntimeException
{
    public BuilderAlreadyClosedException(String message) {
        super(message);
    }
}
