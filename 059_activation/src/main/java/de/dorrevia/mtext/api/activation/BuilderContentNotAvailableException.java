/*
 * Unchecked exception carrying only a message, declared by finishActivationPackage on the package
 * builder.
 */
package de.dorrevia.mtext.api.activation;

import de.dorrevia.mtext.api.MTextRuntimeException;

@SuppressWarnings("serial")
public class BuilderContentNotAvailableException
        extends MTextRuntimeException
{
    public BuilderContentNotAvailableException(String message) {
        super(message);
    }
}
