/*
 * Separate MTextRuntimeException subtype so this case can be caught on its own; both constructors
 * only delegate to the superclass.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.api.MTextRuntimeException;

public class ExecutionTimeExceededException extends MTextRuntimeException {

    public ExecutionTimeExceededException() {
        super();
    }

    public ExecutionTimeExceededException(String message) {
        super(message);
    }

}
